/*
 * Checks that GLTextureMover copies a texture into an RGBA buffer in RAM, using a minimal pbuffer
 * EGL context as the shared context. Copies are asynchronous, so the test polls until a result
 * appears. It then restarts the mover and checks which inputs give no result.
 */
package com.velviria.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import com.velviria.android.base.GLESUtils;
import com.velviria.android.base.StreamBase;
import com.velviria.android.base.StreamData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.microedition.khronos.egl.EGLContext;

/** GLTextureMover (B8): textures of the shared context become RGBA buffers. */
@RunWith(RobolectricTestRunner.class)
public class GLTextureMoverTest {

    /**
     * Builds a texture frame with a fixed texture id of 5. The target, owning context and
     * timestamp vary so the test can probe which textures the mover accepts.
     */
    private static StreamData texture(EGLContext context, int target, long timestamp) {
        StreamData data = new StreamData();
        data.dataType = StreamBase.DataType.Texture;
        data.textureId = 5;
        data.textureTarget = target;
        data.textureContext = context;
        data.timestamp = timestamp;
        return data;
    }

    @Test
    public void texturesBecomeRgbaBuffers() throws Exception {
        EGLContext shared = GLESUtils.InitializeEGLContextWithMinPBufferSurface(null);
        assertNotNull(shared);
        GLTextureMover mover = new GLTextureMover();
        // The last two arguments size the output. With 4 by 2 and four bytes per RGBA pixel, the
        // buffer length asserted below is 4 * 2 * 4 = 32.
        assertTrue(mover.Start(shared, 4, 2));

        StreamData[] copied = mover.CopyTextureToRAM(texture(shared, GLES20.GL_TEXTURE_2D, 20));
        // The first call may return null while the copy runs, so the test retries up to 100 times,
        // 10 ms apart, for about one second.
        for (int i = 0; i < 100 && copied == null; ++i) {
            Thread.sleep(10);
            copied = mover.CopyTextureToRAM(texture(shared, GLES20.GL_TEXTURE_2D, 30));
        }
        // The result carries timestamp 20 from the first texture submitted, not 30 from the
        // retries, so a returned buffer belongs to an earlier input.
        assertEquals(20, copied[0].timestamp);
        assertEquals(4 * 2 * 4, copied[0].bufferLength);
        assertEquals(StreamData.PictureDescription.Format.RGBA, ((StreamData.PictureDescription) copied[0].description).fmt);

        // only 2D textures of the shared context are copied
        mover.Release();
        // Release followed by Start must succeed, so the mover can be reused after being released.
        assertTrue(mover.Start(shared, 4, 2));
        assertNull(mover.CopyTextureToRAM(texture(GLESUtils.InitializeEGLContextWithMinPBufferSurface(null), GLES20.GL_TEXTURE_2D, 40)));
        assertNull(mover.CopyTextureToRAM(texture(shared, android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 50)));
        // After a pause, an empty frame still yields null, showing that neither rejected texture
        // queued a copy.
        Thread.sleep(50);
        assertNull(mover.CopyTextureToRAM(new StreamData()));
        mover.Release();
    }
}
