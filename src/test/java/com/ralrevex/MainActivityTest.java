package com.ralrevex;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralrevex.data.CategoryStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheCachedCategories() {
        ArrayList<HashMap<String, String>> categories = new ArrayList<>();
        HashMap<String, String> category = new HashMap<>();
        category.put("name_en", "Morning");
        category.put("name_hi", "prabhat");
        category.put("category_id", "1");
        category.put("image_url", "img/1.jpg");
        categories.add(category);
        CategoryStore.writeFile(RuntimeEnvironment.getApplication(), "categories", "categories", "category", categories);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_categories);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Morning bhajans", ((HashMap) list.getAdapter().getItem(0)).get("name_en"));
    }
}
