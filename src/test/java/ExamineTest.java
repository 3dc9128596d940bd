/*
 * Tests drive the examine applet on a page by posting AWT events to the stub Browser applet and
 * reading float fields of named nodes back. The open method loads the page through AppletViewer
 * and takes the first applet as the browser. It then waits for the second applet's private ready
 * flag and for keyboard focus before any event is posted. The close method stops and destroys
 * every applet and disposes their window after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import x3d.Browser;

public class ExamineTest
{
	private List<Applet> applets;
	private Browser browser;

	private void open(String page) throws Exception {
		applets = AppletViewer.open(page);
		browser = (Browser) applets.get(0);
		java.lang.reflect.Field ready = examine.class.getDeclaredField("ready");
		ready.setAccessible(true);
		waitFor(() -> ready.getBoolean(applets.get(1)));
		browser.requestFocus();
		waitFor(browser::isFocusOwner);
		// An empty task run with invokeAndWait returns only after the events already queued, such
		// as the focus change, have been dispatched.
		EventQueue.invokeAndWait(() -> { });
	}

	@After
	public void close(){
		for(Applet applet : applets){
			applet.stop();
			applet.destroy();
		}
		((Window) browser.getParent()).dispose();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms and fails the test once 10 seconds pass without the condition holding.
		long end = System.currentTimeMillis() + 10000;
		while(!condition.call()){
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private void post(int id, int x, int y, int key, int modifiers){
		browser.postEvent(new Event(browser, System.currentTimeMillis(), id, x, y, key, modifiers));
	}

	/**
	 * Presses at x 100 and drags to the target but never releases, so callers decide when the drag
	 * ends.
	 */
	private void drag(int fromY, int toX, int toY, int modifiers){
		post(Event.MOUSE_DOWN, 100, fromY, 0, modifiers);
		post(Event.MOUSE_DRAG, toX, toY, 0, modifiers);
	}

	private float[] value(String node, String field){
		// Start 0 and count -1 copy the whole field.
		return browser.getNode(node).getField(field).getValueFloatArray(0, -1);
	}

	/**
	 * Passes once the angle exceeds 0.05 about an axis with y of magnitude 1 and is still growing,
	 * then requires the given event to stop it: after 100 ms to settle, the angle must not change
	 * over the next 300 ms.
	 */
	private void assertTurnsAboutYUntil(int id, int key) throws Exception {
		waitFor(() -> value("EXAMINE", "rotation")[3] > 0.05f);
		assertEquals(1, Math.abs(value("EXAMINE", "rotation")[1]), 0.001);
		float angle = value("EXAMINE", "rotation")[3];
		waitFor(() -> value("EXAMINE", "rotation")[3] > angle);
		post(id, 100, 100, key, 0);
		Thread.sleep(100);
		float still = value("EXAMINE", "rotation")[3];
		Thread.sleep(300);
		assertEquals(still, value("EXAMINE", "rotation")[3], 0);
	}

	@Test
	public void dragTurnsAboutYWhileHeld() throws Exception {
		open("examine.html");
		// Moves 10 px left with no modifier.
		drag(100, 90, 100, 0);
		assertTurnsAboutYUntil(Event.MOUSE_UP, 0);
	}

	@Test
	public void arrowKeyTurnsUntilReleased() throws Exception {
		open("examine.html");
		post(Event.KEY_ACTION, 100, 100, Event.LEFT, 0);
		assertTurnsAboutYUntil(Event.KEY_ACTION_RELEASE, Event.LEFT);
	}

	@Test
	public void ctrlDragZoomsWithinMinDistance() throws Exception {
		open("examine.html");
		// Each 10 px upward ctrl drag, once released, takes FRONT's z from 10 to 9, then from 9 to
		// 8; the 80 px drag that follows must leave it at 8.
		drag(100, 100, 90, Event.CTRL_MASK);
		post(Event.MOUSE_UP, 100, 90, 0, 0);
		assertEquals(9, value("FRONT", "position")[2], 0.001);
		drag(100, 100, 90, Event.CTRL_MASK);
		post(Event.MOUSE_UP, 100, 90, 0, 0);
		assertEquals(8, value("FRONT", "position")[2], 0.001);
		drag(90, 100, 10, Event.CTRL_MASK);
		Thread.sleep(100);
		assertEquals(8, value("FRONT", "position")[2], 0.001);
	}

	@Test
	public void ctrlDragFollowsTheBoundViewpoint() throws Exception {
		open("examine.html");
		// The stub Browser binds its next Viewpoint on PGDN, so the zoom must move SIDE along x
		// while FRONT stays at 10.
		post(Event.KEY_ACTION, 100, 100, Event.PGDN, 0);
		post(Event.KEY_ACTION_RELEASE, 100, 100, Event.PGDN, 0);
		drag(100, 100, 90, Event.CTRL_MASK);
		float[] position = value("SIDE", "position");
		assertTrue(position[0] < 10);
		assertEquals(0, position[1], 0);
		assertEquals(0, position[2], 0);
		assertEquals(10, value("FRONT", "position")[2], 0);
	}

	@Test
	public void forceZoomExaminesTheFirstTransform() throws Exception {
		open("src/test/resources/plain.html");
		drag(100, 100, 90, 0);
		// The stub's getNode returns the first node whose DEF equals the name, and a missing DEF
		// reads as empty, so this is the first node without one.
		float[] position = value("", "position");
		assertTrue(position[0] > 0);
		assertTrue(position[2] < 8);
	}

	@Test
	public void letsGoWhenTheBrowserIsGone() throws Exception {
		open("examine.html");
		// Holding the examine applet's monitor keeps its synchronized code from running while the
		// browser is destroyed and the drag is posted.
		synchronized(applets.get(1)){
			browser.destroy();
			drag(100, 90, 100, 0);
			assertEquals(0, value("EXAMINE", "rotation")[3], 0);
		}
	}
}
