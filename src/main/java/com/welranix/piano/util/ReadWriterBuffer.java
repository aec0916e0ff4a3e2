package com.welranix.piano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriterBuffer {
    private byte[] mBuffer = new byte[1024];
    private int mPos;
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    public void read(byte[] res, int len) {
        // read changes mBuffer and mPos, so it takes the write lock: it excludes other read calls
        // as well as write.
        lock.writeLock().lock();
        try {
            // The buffer grows when the bytes not yet written out do not fit in it.
            if (mPos + len > mBuffer.length) {
                mBuffer = Arrays.copyOf(mBuffer, Math.max(mBuffer.length * 2, mPos + len));
            }
            System.arraycopy(res, 0, mBuffer, mPos, len);
            mPos += len;
        } finally {
            lock.writeLock().unlock();
        }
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
