package com.renvetro.ss.teamnote_chatt.util;

import android.content.res.Resources;
import android.text.SpannableString;

import com.renvetro.ss.teamnote_chatt.inputfilter.FriendPlazaCommentInputFilter;
import com.renvetro.ss.teamnote_chatt.inputfilter.FriendPlazaThreadTitleInputFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The places and texts the friend plaza's forms send: the country, prefecture and area pickers'
 * lookups, and the one-line filters of comments and titles.
 */
@RunWith(RobolectricTestRunner.class)
public class TeritoryUtilTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** An unset prefecture (0) is found with its unset area, as the forms look them up for any country. */
    @Test
    public void unsetAndSetPlacesAreFound() {
        assertEquals(0, TeritoryUtil.getPrefPosition(res, 0));
        assertEquals(0, TeritoryUtil.getRegionPosition(res, 0, 0));
        assertEquals("Tokyo", TeritoryUtil.getPref(res, 13).name);
        assertEquals(2, TeritoryUtil.getRegionPosition(res, 13, 1302));
        assertEquals(-1, TeritoryUtil.getPrefPosition(res, 99));
        assertNull(TeritoryUtil.getRegionList(res, 99));
        assertEquals("", TeritoryUtil.getCountryList(res, true).get(0).code);
        assertEquals(TeritoryUtil.getCountryPosition(res, "jp") + 1, TeritoryUtil.getCountryPosition(res, "JP", true));
    }

    /** Comments and titles lose typed line breaks, styled (spanned) input too. */
    @Test
    public void commentsAndTitlesStayOnOneLine() {
        assertEquals("ab", new FriendPlazaCommentInputFilter().filter("a\r\nb", 0, 4, new SpannableString(""), 0, 0).toString());
        assertEquals("ab", new FriendPlazaCommentInputFilter().filter(new SpannableString("a\nb"), 0, 3, new SpannableString(""), 0, 0).toString());
        assertEquals("ab", new FriendPlazaThreadTitleInputFilter().filter("a\nb", 0, 3, new SpannableString(""), 0, 0).toString());
        assertEquals("ab", new FriendPlazaThreadTitleInputFilter().filter(new SpannableString("a\nb"), 0, 3, new SpannableString(""), 0, 0).toString());
        assertNull(new FriendPlazaThreadTitleInputFilter().filter(new SpannableString("ab"), 0, 2, new SpannableString(""), 0, 0));
    }
}
