/*
 * One Robolectric test fills the download folder with a subfolder, a 1500-byte text file, a hidden
 * file and a 120x80 jpg. It opens Folder from the intent that Main's folder button fires and reads
 * each row through the adapter. It checks the order (folders first, then files by name), the
 * sizes, a preview against a type icon, opening a file with ACTION_VIEW, and closing from the
 * header image.
 */
package com.fenretix.apps.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.downloadmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {

	@Test
	public void listsFoldersFirstThenFilesByNameAndOpensThem() throws Exception {
		File folder = Utils.getFolderDownload();
		new File(folder, "sub").mkdir();
		Files.write(new File(folder, "zeta.txt").toPath(), new byte[1500]);
		Files.write(new File(folder, ".hidden").toPath(), new byte[1]);
		// ImageIO writes a real jpg so that it can be decoded, and ImageLoader then cuts it down
		// to a 60x60 preview.
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, "Photo.jpg"));

		Main main = Start.launch("").get();
		main.findViewById(R.id.btnFolder).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Folder.class.getName(), intent.getComponent().getClassName());
		Folder screen = Robolectric.buildActivity(Folder.class, intent).setup().get();

		ListView list = screen.findViewById(R.id.lstFolder);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) row(list, i).findViewById(R.id.txtName)).getText().toString());
		assertEquals(Arrays.asList("sub/", ".hidden", "Photo.jpg", "zeta.txt"), names);

		// The folder row shows no size.
		assertEquals("", ((TextView) row(list, 0).findViewById(R.id.txtSize)).getText().toString());
		assertTrue(((TextView) row(list, 3).findViewById(R.id.txtSize)).getText().toString().startsWith("1500 "));
		ImageView thumb = row(list, 2).findViewById(R.id.imgThumb);
		assertEquals(60, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		ImageView icon = row(list, 3).findViewById(R.id.imgThumb);
		// zeta.txt gets no preview, so IconFile gives it the document icon.
		assertEquals(R.drawable.ic_file_document, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Clicks position 3, which is zeta.txt, and the text/plain type follows from its
		// extension.
		list.performItemClick(row(list, 3), 3, 3);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(folder, "zeta.txt")), open.getData());
		assertEquals("text/plain", open.getType());

		screen.findViewById(R.id.imageView1).performClick();
		assertTrue(screen.isFinishing());
	}

	private static View row(ListView list, int position) {
		// Asks the adapter for a new view with no convertView, so each call builds and fills a row
		// from scratch.
		return list.getAdapter().getView(position, null, list);
	}
}
