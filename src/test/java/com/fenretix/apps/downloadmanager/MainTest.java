package com.fenretix.apps.downloadmanager;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.LinearLayout;

import com.downloadmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startsWithItsButtonsAndAnEmptyList() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertEquals("Add", ((Button) main.findViewById(R.id.btnAdd)).getText().toString());
		assertEquals("Folder", ((Button) main.findViewById(R.id.btnFolder)).getText().toString());
		assertEquals("Clean", ((Button) main.findViewById(R.id.btnClean)).getText().toString());
		assertEquals("Config", ((Button) main.findViewById(R.id.btnConfig)).getText().toString());
		assertEquals("Exit", ((Button) main.findViewById(R.id.btnExit)).getText().toString());
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.linearDownload)).getChildCount());
	}
}
