// Stands in for the X3D browser's API: an observer of the browser's events.
package x3d;

import java.awt.Event;

public interface EventObserver
{
	boolean onEvent(int type, Object a, Object b);

	boolean onEvent(Event event);
}
