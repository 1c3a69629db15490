/*
 * Checks that the Glide instance built for the test application decodes as ARGB_8888, calling its
 * declared getDecodeFormat method reflectively with access checks switched off.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideBuiltFromTheManifestDecodesArgb8888() throws Exception {
        // Glide.get builds the singleton on first use, so the format read here comes from whatever
        // configuration was applied during that build.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
