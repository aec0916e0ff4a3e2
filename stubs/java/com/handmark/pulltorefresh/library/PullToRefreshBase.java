/*
 * Stand-in for the pull-to-refresh library's base class (the served apklib cannot be used: its
 * loading layout dereferences the TypedArray that PFClassicRefreshHeader passes as null). Only
 * the two enums its loading layout takes are here.
 */
package com.handmark.pulltorefresh.library;

public class PullToRefreshBase {
    public enum Mode {
        PULL_FROM_START, PULL_FROM_END
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }
}
