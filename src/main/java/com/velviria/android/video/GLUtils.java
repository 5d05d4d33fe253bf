/*
 * Declares an empty package-private class with no members.
 */
package com.velviria.android.video;

class GLUtils {
}
