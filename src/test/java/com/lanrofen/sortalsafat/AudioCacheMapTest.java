package com.lanrofen.sortalsafat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void itemBeyondSizeDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap cache = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        new File(cache.getDirectory()).mkdirs();
        File oldest = new File(cache.generatePath("http://host/a.mp3"));
        assertTrue(oldest.createNewFile());
        cache.setItemPath("http://host/a.mp3", oldest.getAbsolutePath());
        cache.setItemMerged("http://host/b.mp3", true);
        cache.setItemMerged("http://host/a.mp3", true);
        cache.getItem("http://host/b.mp3");

        cache.setItemMerged("http://host/c.mp3", true);

        assertEquals(List.of("http://host/a.mp3 true"), deleted);
        assertFalse(oldest.exists());
        assertFalse(cache.hasItem("http://host/a.mp3"));
        assertTrue(cache.hasItem("http://host/b.mp3"));
    }

    @Test
    public void generatedPathIsUniqueAmongItems() {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String first = cache.generatePath("http://one/song.mp3");
        cache.setItemPath("http://one/song.mp3", first);

        String second = cache.generatePath("http://two/song.mp3");

        assertEquals("song.mp3", new File(first).getName());
        assertNotEquals(first, second);
        assertEquals(first, cache.generatePath("http://one/song.mp3"));
        assertEquals(cache.getDirectory(), new File(cache.generatePath("http://three/..%2F..%2Fsong.mp3")).getParent());
        assertNotEquals("..", new File(cache.generatePath("http://four/a%2F..")).getName());
    }

}
