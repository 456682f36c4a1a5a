/*
 * Checks the operation guide screens under English and Chinese resources. The selector shows four
 * tiles, and each tile starts OperationActivity with a type from 1 to 4. pages binds every adapter
 * position of the guide's list into a new holder and reads the drawable resource id each one
 * shows. Page counts, first pages and titles are compared per tile, and in Chinese the ball guide
 * is compared page by page so each image appears once.
 */
package com.cyritia.cust.gardenlight.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.common.OperationActivity;
import com.cyritia.cust.gardenlight.activity.common.OperationSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The operations guide: four tiles, each opening its type's guide pages for the language. */
@RunWith(RobolectricTestRunner.class)
public class OperationGuideTest {
    /** The guide's pages as its list binds them. */
    private static List<Integer> pages(OperationActivity a) {
        // Binding by hand covers every position, not just the rows laid out on screen.
        RecyclerView list = a.findViewById(R.id.recycleView);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 is used for every position, so the list is assumed to have a single row
            // type.
            RecyclerView.ViewHolder h = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(h, i);
            // The shadow gives back the resource the drawable was loaded from, so ids can be
            // compared directly.
            ids.add(shadowOf(((ImageView) h.itemView).getDrawable()).getCreatedFromResId());
        }
        return ids;
    }

    private static OperationActivity guide(Intent intent) {
        return Robolectric.buildActivity(OperationActivity.class, intent).setup().get();
    }

    private static String title(OperationActivity a) {
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    @Config(qualifiers = "en")
    public void eachTileOpensItsGuideInEnglish() {
        OperationSelectorActivity s = Robolectric.setupActivity(OperationSelectorActivity.class);
        // Runs posted layout work so that holders exist for findViewHolderForAdapterPosition.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tiles = s.findViewById(R.id.recycleView);
        assertEquals(4, tiles.getAdapter().getItemCount());
        // The arrays are indexed by tile order: ball, garden, mini, then the last tile, which
        // shares the mini title.
        int[] firstPage = {R.drawable.english_mq, R.mipmap.gardenhomeen, R.drawable.nimi, R.drawable.english_dazz};
        int[] count = {9, 20, 18, 18};
        int[] title = {R.string.ball_operation, R.string.garden_operation, R.string.mini_operation, R.string.mini_operation};
        for (int i = 0; i < 4; i++) {
            tiles.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent intent = shadowOf(s).getNextStartedActivity();
            assertEquals(OperationActivity.class, shadowOf(intent).getIntentClass());
            // Tile i sends type i + 1, so the first tile sends 1.
            assertEquals(i + 1, intent.getIntExtra("type", 0));
            OperationActivity a = guide(intent);
            assertEquals(s.getString(title[i]), title(a));
            List<Integer> pages = pages(a);
            assertEquals(count[i], pages.size());
            assertEquals(firstPage[i], (int) pages.get(0));
        }
    }

    @Test
    @Config(qualifiers = "zh")
    public void otherLanguagesGetTheirOwnPagesAndTheBallGuideHasEachPageOnce() {
        // Types come from the activity's own constants rather than bare numbers.
        Intent ball = new Intent().putExtra("type", OperationActivity.Companion.getOPERATION_BALL());
        // Nine distinct images in order; a repeated or missing page breaks equality.
        assertEquals(Arrays.asList(R.drawable.mq, R.drawable.mq1, R.drawable.mq2, R.drawable.mq3, R.drawable.mq4,
                R.drawable.mq5, R.drawable.mq6, R.drawable.mq7, R.drawable.mq8), pages(guide(ball)));
        Intent garden = new Intent().putExtra("type", OperationActivity.Companion.getOPERATION_GARDEN());
        assertEquals(R.drawable.garden, (int) pages(guide(garden)).get(0));
        Intent pd = new Intent().putExtra("type", OperationActivity.Companion.getOPERATION_PD());
        List<Integer> pdPages = pages(guide(pd));
        assertEquals(R.drawable.dazz, (int) pdPages.get(0));
        // subList(16, 18) holds positions 16 and 17, so the pd guide must have at least 18 pages.
        assertEquals(Arrays.asList(R.drawable.dazz16, R.drawable.dazz17), pdPages.subList(16, 18));
    }
}
