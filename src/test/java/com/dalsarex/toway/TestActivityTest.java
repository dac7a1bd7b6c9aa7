/*
 * Builds TestActivity and checks that its content view tree carries exactly the same ids, in the
 * same tree order, as a fresh inflation of fragment_passenger_progress_order, including the cancel
 * button and the seek bar.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The test screen opens on the progress-order layout. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	@Test
	public void opensOnTheProgressOrderLayout() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

		View content = activity.findViewById(android.R.id.content);
		// This steps down through frames that carry the content id, taking the first child each
		// time, until it reaches the inflated layout's root.
		while (content.getId() == android.R.id.content) { // HoloEverywhere nests its own content frame
			content = ((ViewGroup) content).getChildAt(0);
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.fragment_passenger_progress_order, null);
		// ids walks the tree in preorder, so equal lists mean the same ids in the same order.
		assertEquals(ids(layout), ids(content));
		assertEquals(true, ids(content).contains(R.id.buttonCancelOrder) && ids(content).contains(R.id.seekBar));
	}

	/**
	 * Views without an id add View.NO_ID, so they still count toward the order.
	 */
	private static List<Integer> ids(View view) {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(view.getId());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ids.addAll(ids(((ViewGroup) view).getChildAt(i)));
			}
		}
		return ids;
	}
}
