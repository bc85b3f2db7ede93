/*
 * Tests the utility service through its bound component interface under Robolectric. setUp writes
 * a temporary tree with real images in four formats, one undecodable .png, a text file and a .conf
 * file that lists paths. Each test builds request Bundles and sends them through fetch. The tests
 * cover reply keys for the four request types, bad requests, pausing by background broadcasts and
 * the fetchData entry point.
 */
package com.htc.dcs.service.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.htc.dcs.DCSServiceComponent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UtilityServiceTest {
	/**
	 * As the background test shows, STOP pauses unforced requests and GO resumes them.
	 */
	static final String STOP = "com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP";
	static final String GO = "com.htc.content.Intent.ACTION_BACKGROUND_OP_GO";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	Service service;
	String dir;

	@Before
	public void setUp() throws Exception {
		// With invalid data disallowed, bad.png decodes to null and lands in failFilePath instead
		// of passing as a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		app = RuntimeEnvironment.getApplication();
		dir = tmp.getRoot().getPath();
		image("a.png", "png", 40, 20);
		image("b.jpg", "jpg", 10, 10);
		image("c.gif", "gif", 10, 30);
		image("d.bmp", "bmp", 8, 8);
		image("sub/e.png", "png", 10, 10);
		Files.writeString(new File(dir, "bad.png").toPath(), "no image");
		Files.writeString(new File(dir, "notes.txt").toPath(), "text");
		// list.conf lists an image, a folder, a missing path and a text file, one per line. Type 2
		// turns it into a.png and sub/e.png, so the folder expands and only image files remain.
		Files.writeString(new File(dir, "list.conf").toPath(), dir + "/a.png\n" + dir + "/sub\n" + dir + "/missing\n" + dir + "/notes.txt\n");
	}

	void image(String name, String format, int width, int height) throws Exception {
		File file = new File(dir, name);
		// Only sub/e.png needs a new parent folder; for the other files the root already exists.
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
	}

	/** Creates the service that the package manager resolves for the bind action, and binds it. */
	@SuppressWarnings("unchecked")
	DCSServiceComponent bind() throws Exception {
		Intent intent = new Intent(DCSServiceComponent.class.getName()).setPackage(app.getPackageName());
		// Resolving through the package manager checks that the manifest declares a service for
		// this action, instead of naming the class directly.
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
		service = Robolectric.buildService(type, intent).create().get();
		return DCSServiceComponent.Stub.asInterface(service.onBind(intent));
	}

	/**
	 * Sets only the fields every type reads; tests add bounds, key, priorityMode or force
	 * themselves.
	 */
	static Bundle request(String type, boolean recursive, String... paths) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putStringArray("path", paths);
		bundle.putBoolean("recursive", recursive);
		return bundle;
	}

	Bundle fetch(DCSServiceComponent component, Bundle request) throws Exception {
		return component.fetch(0, 0, null, new Bundle[]{request})[0];
	}

	String[] paths(String... names) {
		List<String> paths = new ArrayList<>();
		for (String name : names) {
			paths.add(dir + "/" + name);
		}
		return paths.toArray(new String[0]);
	}

	static String size(Parcelable image) {
		Bitmap bitmap = (Bitmap) image;
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	@Test
	public void bindsOnlyForTheComponentAction() throws Exception {
		DCSServiceComponent component = bind();
		assertEquals(UtilityService.class, service.getClass());
		Bundle reply = fetch(component, request("2", false, dir + "/a.png"));
		assertEquals(1, reply.getInt("status"));
		assertArrayEquals(paths("a.png"), reply.getStringArray("filePath"));
		assertNull(service.onBind(new Intent("other.action")));
	}

	@Test
	public void type1LoadsImagesScaledAndReportsFailures() throws Exception {
		// Sizes come from fitting within 20x20 with the aspect ratio kept. a.png, 40x20, scales by
		// min(20/40, 20/20)=0.5 to 20x10. c.gif, 10x30, scales by 20/30 to 6.67x20, truncated to
		// 6x20. 10x10 and 8x8 already fit.
		Bundle request = request("1", true, dir);
		request.putInt("maxWidth", 20);
		request.putInt("maxHeight", 20);
		Bundle reply = fetch(bind(), request);
		assertEquals("1", reply.getString("type"));
		// Successes come in name order, with the subfolder file last. notes.txt and list.conf
		// appear in neither list.
		assertArrayEquals(paths("a.png", "b.jpg", "c.gif", "d.bmp", "sub/e.png"), reply.getStringArray("successFilePath"));
		assertArrayEquals(paths("bad.png"), reply.getStringArray("failFilePath"));
		List<String> sizes = new ArrayList<>();
		for (Parcelable image : reply.getParcelableArray("images")) {
			sizes.add(size(image));
		}
		assertEquals(List.of("20x10", "10x10", "6x20", "8x8", "10x10"), sizes);
	}

	@Test
	public void type2ListsFoldersAndConfLines() throws Exception {
		DCSServiceComponent component = bind();
		// A non-recursive listing keeps the undecodable bad.png, since only names are listed, and
		// leaves out sub.
		assertArrayEquals(paths("a.png", "b.jpg", "bad.png", "c.gif", "d.bmp"),
				fetch(component, request("2", false, dir)).getStringArray("filePath"));
		assertArrayEquals(paths("a.png", "sub/e.png"),
				fetch(component, request("2", false, dir + "/list.conf")).getStringArray("filePath"));
	}

	@Test
	public void type3KeepsSourceAndType4LoadsByIndex() throws Exception {
		DCSServiceComponent component = bind();
		// Without priorityMode the total is 6: nothing from missing, e.png from sub and the five
		// image-named files directly in dir. With priorityMode on, it drops to 1.
		Bundle source = request("3", false, dir + "/missing", dir + "/sub", dir);
		source.putString("key", "k");
		source.putBoolean("priorityMode", true);
		source.putInt("maxWidth", 5);
		source.putInt("maxHeight", 5);
		Bundle reply = fetch(component, source);
		assertEquals("3", reply.getString("type"));
		assertEquals(1, reply.getInt("total"));
		source.putBoolean("priorityMode", false);
		// The later lookups, where index 5 succeeds and 6 fails, match the six entries of this
		// last store under key k.
		assertEquals(6, fetch(component, source).getInt("total"));

		Bundle byIndex = new Bundle();
		byIndex.putString("type", "4");
		byIndex.putString("key", "k");
		byIndex.putInt("index", 5);
		reply = fetch(component, byIndex);
		assertEquals("4", reply.getString("type"));
		assertEquals(1, reply.getInt("status"));
		// The type-4 request carries no bounds, so the 5x5 size comes from the bounds stored with
		// key k.
		assertEquals("5x5", size(reply.getParcelable("image")));
		byIndex.putInt("index", 6);
		// Status 2 covers both an index past the end and an unknown key.
		assertEquals(2, fetch(component, byIndex).getInt("status"));
		byIndex.putString("key", "unknown");
		byIndex.putInt("index", 0);
		assertEquals(2, fetch(component, byIndex).getInt("status"));
	}

	@Test
	public void badRequestsGetStatusMinus3Each() throws Exception {
		Bundle unknown = new Bundle();
		unknown.putString("type", "9");
		// An empty Bundle, an unknown type and a null element each still get their own reply.
		Bundle[] replies = bind().fetch(0, 0, null, new Bundle[]{new Bundle(), unknown, null});
		assertEquals(3, replies.length);
		for (Bundle reply : replies) {
			assertEquals(-3, reply.getInt("status"));
		}
	}

	@Test
	public void backgroundStopPausesUnforcedRequests() throws Exception {
		// A sticky STOP sent before binding still reaches the service once it registers, so it
		// starts paused.
		app.sendStickyBroadcast(new Intent(STOP));
		DCSServiceComponent component = bind();
		Bundle request = request("2", false, dir + "/a.png");
		// While paused, an unforced batch gets null as a whole, but a request with force set is
		// still answered.
		assertNull(component.fetch(0, 0, null, new Bundle[]{request}));
		Bundle forced = request("2", false, dir + "/a.png");
		forced.putBoolean("force", true);
		assertEquals(1, fetch(component, forced).getInt("status"));

		app.sendBroadcast(new Intent(GO));
		// Idling the main looper delivers the non-sticky broadcast before the next fetch.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fetch(component, request).getInt("status"));
		app.sendBroadcast(new Intent(STOP));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(component.fetch(0, 0, null, new Bundle[]{request}));
	}

	@Test
	public void fetchDataAnswersAsFetch() throws Exception {
		// fetchData takes the batch as its middle argument and answers just as fetch does.
		Bundle[] replies = bind().fetchData(0, new Bundle[]{request("2", false, dir + "/list.conf")}, 0);
		assertArrayEquals(paths("a.png", "sub/e.png"), replies[0].getStringArray("filePath"));
	}
}
