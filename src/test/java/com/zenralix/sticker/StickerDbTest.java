/*
 * Robolectric tests of three singleton DAOs, each called with the application context:
 * CollectionDao for favourite emoticons, NewThemeDao for new-theme marks and ThemeDao for saved
 * themes. Each test adds one record, reads it back and removes it; the collection and theme tests
 * also add the same record twice and expect a single entry.
 */
package com.zenralix.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenralix.sticker.data.model.EmoticonInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerDbTest {

    @Test
    public void favouriteIsAddedFoundAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        EmoticonInfo info = new EmoticonInfo();
        info.setEmotionId("e1");
        info.setRelUrl("themes/t1/e1.png");
        CollectionDao dao = CollectionDao.getInstance();
        dao.addToCollection(info, context);
        // Adding the same emotion id twice must leave one row, as the size check below shows.
        dao.addToCollection(info, context);
        assertTrue(dao.isInCollection(info, context));
        assertEquals(1, dao.getEmoticons(context).size());
        assertEquals("themes/t1/e1.png", dao.getEmoticons(context).get(0).getRelUrl());
        dao.removeFromCollection(info, context);
        assertFalse(dao.isInCollection(info, context));
    }

    @Test
    public void themeIsMarkedNewAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        NewThemeDao dao = NewThemeDao.getInstance();
        // Status 1 marks the theme as new; isNewTheme only reports whether a record exists,
        // whatever its status.
        dao.addNewTheme("t7", 1, context);
        assertTrue(dao.isNewTheme("t7", context));
        assertTrue(dao.getNewThemeIds(context).contains("t7"));
        // opening the theme stores it with status 0: known, but no longer new
        dao.addNewTheme("t7", 0, context);
        assertTrue(dao.isNewTheme("t7", context));
        assertFalse(dao.getNewThemeIds(context).contains("t7"));
        dao.removeNewTheme("t7", context);
        assertFalse(dao.isNewTheme("t7", context));
    }

    @Test
    public void savedThemeNeedsAnIconAndIsKeptOncePerTheme() {
        Context context = RuntimeEnvironment.getApplication();
        ThemeDao dao = ThemeDao.getInstance();
        EmoticonInfo theme = new EmoticonInfo();
        theme.setThemeId("3");
        dao.addTheme(theme, context);
        // Without a theme icon the add stores nothing, so the theme is not saved.
        assertFalse(dao.isThemeSaved("3", context));
        theme.setThemeIcon("themes/3/cover.png");
        dao.addTheme(theme, context);
        // A repeated add of theme id 3 once it has an icon still leaves one saved theme.
        dao.addTheme(theme, context);
        assertEquals(1, dao.getEmoticons(context).size());
        assertEquals("themes/3/cover.png", dao.getEmoticons(context).get(0).getThemeIcon());
        dao.removeTheme("3", context);
        assertFalse(dao.isThemeSaved("3", context));
    }
}
