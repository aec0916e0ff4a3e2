package com.welranix.piano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriterBuffer {
    private byte[] mBuffer = new byte[1024];
    private int mPos;
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    public void read(byte[] res, int len) {
        // The read lock lets several read calls run at once, and all of them update mPos together.
        // Only write excludes them.
        lock.readLock().lock();

        // No bound check: once mPos + len passes 1024, arraycopy throws and the lock is never
        // released.
        System.arraycopy(res, 0, mBuffer, mPos, len);
        mPos += len;

        lock.readLock().unlock();
    }
    public void write(OutputStream outStream) {
        lock.writeLock().lock();
        if (mPos != 0) {
            try {
                outStream.write(mBuffer, 0, mPos);
                outStream.flush();
            } catch (IOException e) {
                Logger.e("write error: " + e.toString());
            }
        }
        // Reset even after an IOException, so unsent bytes are dropped.
        mPos = 0;
        lock.writeLock().unlock();
    }
}
