/*
 * Rotates a node of an X3D scene about its centre point and zooms the active viewpoint toward it,
 * as the user drags the mouse or holds the arrow keys. A background thread started by start()
 * polls every 30 ms: it finds a Browser among the page's applets, binds the target node's centre
 * and rotation fields and the viewpoint's position and orientation fields, and calls update()
 * while a drag is active. The AWT and browser callbacks only set the drag state (dx, dy, dragging,
 * controlDown), which update() turns into a new rotation or viewpoint position. Rotations are
 * 12-float arrays: entries 0..8 hold a row-major 3x3 matrix and 9..11 a translation.
 */
import java.applet.Applet;
import java.awt.Event;
import java.util.Enumeration;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;

public class examine extends Applet
	          implements  Runnable,
     	                  EventObserver
{
	private Field orientationField;
	private float[] orientation    = new float[4];
	/**
	 * Entries 9..11 are never written by axisAngleToMatrix, so they stay at the zero they were
	 * allocated with.
	 */
	private float[] orientationMatrix;
	/**
	 * Drag offsets from the previous update, used to skip rebuilding dragRotation when the offset
	 * is unchanged.
	 */
	private int lastDx, lastDy;
	
	private Field positionField;
	private float[] position = new float[3];
	private Field viewOrientationField;
	private float[] viewOrientation = new float[3];
	/**
	 * View rotation and its inverse; update() wraps the drag rotation between them so the drag
	 * turns the node relative to the camera's axes rather than the world's.
	 */
	private float[] viewRotation;
	private float[] viewRotationInverse;
	/**
	 * Set only when setupNode() succeeds; update() does nothing until then.
	 */
	private boolean ready = false;
	private Node viewpoint;

	private Field centerField;
	private float[] center = new float[3];
	/**
	 * Vector from the viewpoint position to the node centre, captured in setupViewpoint() and not
	 * normalised, so zoom steps scale with the starting distance.
	 */
	private float[] direction = new float[3];

	/**
	 * Accumulated drag offset in pixels; it stays nonzero until release, so the run loop keeps
	 * turning the node at a rate set by the total offset since the press.
	 */
	private int dx, dy;

	private boolean forceZoom;

	private boolean controlDown;

	private boolean dragging;

	private int lastX, lastY;

	private float zoomFactor;
	private float speed;
	/**
	 * Sphere radius for dragToRotation; a larger value gives a smaller tilt for the same drag.
	 */
	private float radius;
	private float[] newPosition = new float[3];

	private float[] dragRotation;
  
	private int maxDistance;

	private int minDistance;

	private Node node;
	private float[] newRotation;
	private float[] tempB;
	private float[] tempA;

	/**
	 * axisAngleToMatrix
	 */
	private void axisAngleToMatrix(float x, float y, float z, float theta, float[] matrix){
		float s,   c, t, length;

		// Near-zero axes give the identity whatever theta is, avoiding a division by zero during
		// normalisation.
		length = (float) Math.sqrt((x*x)+(y*y)+(z*z));
		if (length < 0.00000001) {	/* Identity matrix */
			matrix[0] = 1;
			matrix[1] = 0;
			matrix[2] = 0;
			matrix[3] = 0;
			matrix[4] = 1;
			matrix[5] = 0;
			matrix[6] = 0;
			matrix[7] = 0;
			matrix[8] = 1;
		} else {     	
			length = 1.0f/length;
	       	x *= length;
	    	y *= length;
	    	z *= length;

	    	// The sign flip writes the transpose of the usual rotation; for axis (0,0,1) and theta
	    	// = pi/2 the result is [0,1,0, -1,0,0, 0,0,1].
	    	s = (float)Math.sin(-theta);
	    	c = (float)Math.cos(-theta);
	    	t = 1.0f - c;
	    	matrix[0] = t*x*x + c;
	    	matrix[1] = t*x*y - s*z;
	    	matrix[2] = t*x*z + s*y;
	    	matrix[3] = t*x*y + s*z;
	    	matrix[4] = t*y*y + c;
	    	matrix[5] = t*y*z - s*x;
	    	matrix[6] = t*x*z - s*y;
	    	matrix[7] = t*y*z + s*x;
	    	matrix[8] = t*z*z + c;
		}
	}

	/**
	 * matrix "a" X matrix "b" and place in "result".
	 */
	private final void multiply(float[] a, float[] b, float[] result)
	{
		// Rows of a times b for the 3x3 part; all values go into temporaries first, so result may
		// be the same array as a or b.
		float m0  = a[0] * b[0]  + a[1] * b[3]  + a[2] * b[6];
		float m1  = a[0] * b[1]  + a[1] * b[4]  + a[2] * b[7];
		float m2  = a[0] * b[2]  + a[1] * b[5]  + a[2] * b[8];

		float m3  = a[3] * b[0]  + a[4] * b[3]  + a[5] * b[6];
		float m4  = a[3] * b[1]  + a[4] * b[4]  + a[5] * b[7];
		float m5  = a[3] * b[2]  + a[4] * b[5]  + a[5] * b[8];

		float m6  = a[6] * b[0]  + a[7] * b[3]  + a[8] * b[6];
		float m7  = a[6] * b[1]  + a[7] * b[4]  + a[8] * b[7];
		float m8  = a[6] * b[2]  + a[7] * b[5]  + a[8] * b[8];

		// The translation row is a's translation rotated by b plus b's own translation.
		float m9  = a[9] * b[0]  + a[10] * b[3] + a[11] * b[6] + b[9];
		float m10 = a[9] * b[1]  + a[10] * b[4] + a[11] * b[7] + b[10];
		float m11 = a[9] * b[2]  + a[10] * b[5] + a[11] * b[8] + b[11];

		result[0] = m0;
		result[1] = m1;
		result[2] = m2;
		result[3] = m3;
		result[4] = m4;
		result[5] = m5;
		result[6] = m6;
		result[7] = m7;
		result[8] = m8;
		result[9] = m9;
		result[10] = m10;
		result[11] = m11;
	}

	/**
	 * connect
	 */
	public synchronized boolean connectX3d()
	{
		System.out.println(decode("KNNJHMF~ENQ~@M~7\022#~AQNVRDQ"));
		try {
			// Each applet on the page is tried in turn; one that is not a Browser throws on the
			// cast and is skipped by the inner catch.
			Enumeration enumObj = getAppletContext().getApplets();
			if (enumObj != null) {
  	     		while ( enumObj.hasMoreElements()){
					try {
 				 		Browser browser = (Browser)enumObj.nextElement();
                        if(decode("") != null){
                            System.out.println(decode("BNMMDBSDC~SN~") + browser.getProperty(decode("M@LD")));
                            this.browser = browser;				
						    return true;
                        }						
					} 
					catch (Exception cnf) { }
 		   		}
           	}
		} 
		catch (Exception e) {
			System.out.println(e.toString());
			browser = null;
		}
		return false;
	}


	/**
	 * destroy
	 */
	public void destroy(){
		// Observers are removed before the reference is dropped so the browser no longer calls
		// back into a destroyed applet.
		if (browser != null) {
			browser.removeAWTObserver (this);
			browser.removeBrowserObserver (this);
		}
		browser = null;
		super.destroy();
	}


	private Browser browser;

    /**
     * ctor
     */
    public examine() {
        // Fills the defaults that init() may override from applet parameters.
        orientationMatrix = new float[12];
        viewRotation = new float[12];
        viewRotationInverse = new float[12];
        dragRotation = new float[12];
        tempA = new float[12];
        tempB = new float[12];
        newRotation = new float[12];
        controlDown = false;
        dragging = false;
        zoomFactor = 1.0f;
        speed = 1.000f;
        minDistance = 4;
        maxDistance = 10;
        radius = 100f;                	
    }
   
    private boolean setupNode()
     {
        if(this.browser != null)
         {
            try
                {
                    // Looks the target node up by an encoded name; if the lookup throws
                    // IllegalArgumentException, the world's top-level nodes are searched for one
                    // with an encoded type name instead.
                    this.node = browser.getNode(decode("$7 ,(-$"));
                }
            catch(IllegalArgumentException e)
                {
                    Node world[] = this.browser.getWorld();
                    if(world == null)
                        return false;
                    for(int i = 0; i < world.length; i++)
                        if(world[i].getType().equals(decode("3Q@MRENQL")))
                         {
                            this.node = world[i];
                            break;
                        }

                    // With no node found the polling thread is stopped, and the field access below
                    // cannot succeed.
                    if(this.node == null)
                     {
                        System.out.println(decode("MN~3Q@MRENQL~SN~DW@LHMD"));
                        stop();
                    }
                }
            // Any failure reading the centre or rotation fields leaves ready false, so run()
            // retries on the next tick.
            try
                {
                    this.centerField = this.node.getField(decode("BDMSDQ"));
                    this.orientationField = this.node.getField(decode("QNS@SHNM"));
                    this.center = this.centerField.getValueFloatArray(0, -1);
                    this.orientation = this.orientationField.getValueFloatArray(0, -1);
                }
            catch(Exception exception)
                {
                    return false;
                }
                    System.out.println(decode("QD@CX~SN~DW@LHMD"));
            // Observers are registered only after every field is bound, so callbacks never see a
            // half-set state.
            if(!this.setupViewpoint())
                return false;
            this.browser.addAWTObserver(this);
            this.browser.addBrowserObserver(this);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * init
     */
   public void init()
    {
        String s = null;
        if((s = getParameter(decode("RODDC"))) != null)
        {
            // The speed parameter also sets the radius as 1000 / speed; speed 2 gives radius 500,
            // so higher speeds give steeper tilts for the same drag.
            speed = (new Float(getParameter(decode("RODDC")))).floatValue();
            radius = (1.0F / speed) * 1000F;
        }
        // The zoom parameter is a percentage: 50 gives zoomFactor 0.5.
        if((s = getParameter(decode("YNNL"))) != null)
            zoomFactor = new Float(getParameter(decode("YNNL"))).floatValue() / 100F;
        
		// Distance limits are whole numbers; update() moves the viewpoint only while its distance
		// from the centre stays strictly between them.
		if((s = getParameter(decode("LHM#HRS@MBD"))) != null)
            minDistance = new Integer(getParameter(decode("LHM#HRS@MBD"))).intValue();
        if((s = getParameter(decode("L@W#HRS@MBD"))) != null)
            maxDistance = new Integer(getParameter(decode("L@W#HRS@MBD"))).intValue();

        // When this parameter is "true" in any letter case, every drag zooms and the Control key
        // is not needed.
        if((s = getParameter(decode("ENQBD9NNL"))) != null && s.toLowerCase().equals("true"))
        	forceZoom = true;
    }


   /**
     * setupViewpoint
     */
    private boolean setupViewpoint()
    	{
        	try
        	{
       	    	viewpoint = (Node)browser.getProperty(decode("UHDVONHMS"));
        		positionField = viewpoint.getField(decode("ONRHSHNM"));
           		viewOrientationField = viewpoint.getField(decode("NQHDMS@SHNM"));
           		position = positionField.getValueFloatArray(0, -1);
           		// Recomputed each time the browser switches viewpoints, since update() calls this
           		// method again then.
           		for(int i = 0; i < 3; i++)
		            	direction[i] = center[i] - position[i];
           		viewOrientation = viewOrientationField.getValueFloatArray(0, -1);

           		// The angle is negated, which cancels the sign flip inside axisAngleToMatrix and
           		// gives the view's own rotation.
           		axisAngleToMatrix(viewOrientation[0], viewOrientation[1], viewOrientation[2], -viewOrientation[3], viewRotation);
           		invertTransform(viewRotation, viewRotationInverse);
           		return true;
        	}
        	catch(Exception exception)
        	{
            	return false;
        	}
    	}

	/**
	 * onEvent
	 */
	public boolean onEvent(int type, Object x, Object y) {
		// Type 5 means the browser is gone; type 7 triggers an extra update while a drag is
		// active.
		switch(type){
			case 5:
				// browser is gone
				ready = false;
				this.browser = null;
			break;

			case 7:
				if(dragging)
					update();
 			break;	
		}
		return false;
	}

	/**
	 * onEvent
	 */
	public boolean onEvent(Event event){

		switch(event.id){
		case Event.KEY_ACTION:
	    	// Arrow keys set a fixed 10-pixel offset on one axis; the other axis keeps its
	    	// previous value until the key is released.
	    	dragging = true;
	    	switch(event.key){
	    		case Event.LEFT:
	    			dx = 10;
	    		break;
					
	    		case Event.RIGHT:
	    			dx = -10;
	    		break;

	    		case Event.UP:
	    			dy = -10;
	    		break;

	    		case Event.DOWN:
	    			dy = 10;
	    		break;
	    	}
	    	update();
	    break;
					
	    // Releasing the mouse clears both offsets, which ends the continuous rotation driven by
	    // run().
	    case Event.MOUSE_UP:
    	 	dx = 0;
    		dy = 0;
    		dragging = false;
    	break;	 
					
	    case Event.MOUSE_DOWN:
	    	dragging = true;
	    	lastX = event.x;
	    	lastY = event.y;
	    break;
					
	    case Event.KEY_ACTION_RELEASE:
	    	dragging = false;
    		dx = 0; 
    		dy = 0;
	    break;
					
	    case Event.MOUSE_DRAG:
	    	// Horizontal motion is taken as lastX - x and vertical as y - lastY, so both deltas
	    	// add into the running offset.
	    	dx += (lastX - event.x);
	    	dy += (event.y - lastY);
	    	lastX = event.x;
	    	lastY = event.y; 
	    	update();
	    break;
   	  }
	  // Recorded after every event, so whether update() zooms depends on the Control state of the
	  // most recent event.
	  controlDown = event.controlDown();
	  return false;
  }

	/**
	 * dragToRotation: rotation that tilts the view axis towards the drag
	 * offset (dx, dy) on a sphere of the given radius.
	 * @param dx
	 * @param dy
	 * @param matrix
	 */
	private void dragToRotation(int dx, int dy, float[] matrix){
		float length;
    	float hyp;
    	float oppsitOverHyp, adjacentOverHyp;

	    // Needs a nonzero (dx, dy): a zero length divides by zero, which update() prevents by
	    // returning early.
	    length = (float) Math.sqrt(dx*dx + dy*dy);
	    hyp = (float) Math.sqrt(radius*radius + length*length);
	    // Cosine and sine of the tilt angle atan(length / radius); dx = 100, dy = 0, radius = 100
	    // gives 0.7071 each, a 45-degree turn.
	    oppsitOverHyp = radius/hyp;
	    adjacentOverHyp = length/hyp;

    	// Rotation by that angle about an axis in the xy-plane perpendicular to the drag
    	// direction, laid out in the same row-major 3x3 form as axisAngleToMatrix.
    	matrix[0] = oppsitOverHyp + dy/length * (dy/length) * (1-oppsitOverHyp);
    	matrix[1] = -1*(dx/length)*(dy/length)*(1-oppsitOverHyp);
    	matrix[2] = dx/length*adjacentOverHyp;
		
    	matrix[3] = - 1*(dx/length) * (dy/length) * (1-oppsitOverHyp);
    	matrix[4] = oppsitOverHyp + dx/length * (dx/length) * (1-oppsitOverHyp);
    	matrix[5] = dy/length * adjacentOverHyp;

    	matrix[6] = - 1*(dx/length) * adjacentOverHyp;
    	matrix[7] = - 1*(dy/length) * adjacentOverHyp;
    	matrix[8] = oppsitOverHyp;

    }

	/**
	 * run
	 */
	public void run(){
		// Runs until stop() clears the thread reference; connection and node setup are retried on
		// every 30 ms tick until they succeed.
		while(thread != null){
			 if (browser == null)
				connectX3d();
			try{
				Thread.sleep(30);
			}
			catch(InterruptedException e){
				System.out.println(e.toString());
				stop();
			}
			if(!ready && browser != null)
				ready = setupNode();

			 // Repeating update() here keeps the node turning while the button or key is held and
			 // no new event arrives.
			 if(dragging)
		    	update();
		}
	}
  
  private Thread thread;

  /**
   * start
   */
	public void start(){
  		if(thread == null){
   			thread = new Thread(this);
			// Maximum priority keeps the 30 ms polling and rotation steps responsive.
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
  		}
	}

	public void stop(){
	  	if( thread != null){
    		// Clearing ready forces setupNode() to run again if the thread is restarted.
    		thread.stop();
    		thread = null;
		 	ready = false;
		}
	}

	/**
	 * invertTransform
	 * @param m
	 * @param r
	 */
	private final void invertTransform(float[] m, float[] r){
		float m0 = m[0];
		float m1 = m[1];
		float m2 = m[2];
		float m3 = m[3];
		float m4 = m[4];
		float m5 = m[5];
		float m6 = m[6];
		float m7 = m[7];
		float m8 = m[8];
		float m9 = m[9];
		float m10 = m[10];
		float m11 = m[11];

		// The transpose undoes a pure rotation; negating the translation is exact only while that
		// translation is zero, which holds for the matrices built here.
		r[0] = m0;
		r[1] = m3;
		r[2] = m6;
		r[3] = m1;
		r[4] = m4;
		r[5] = m7;
		r[6] = m2;
		r[7] = m5;
		r[8] = m8;
		r[9] = -m9;
		r[10] = -m10;
		r[11] = -m11;
	}
	
	/**
	 * update
	 */
	private void update(){
		float l = 0;
		float angle = 0;
		// Nothing is bound before setupNode() succeeds.
		if(!ready)
		 return;
		// A viewpoint with a different name means the user switched cameras, so the cached view
		// rotation and direction are rebuilt.
		if( (viewpoint.getName()).equals(((Node)browser.getProperty(decode("UHDVONHMS"))).getName())){
			// do nothing;
		} 
		else
			setupViewpoint();

		if(dx == 0 && dy == 0)
		 	return;

		// Zoom uses only dy: moving along -d*direction with position (0,0,10), centre 0, d = 0.01
		// gives newPosition (0,0,10.1).
		if(controlDown || forceZoom){
			float d = dy * zoomFactor; 	
 			newPosition[0] = position[0] - d * (direction[0]);
			newPosition[1] = position[1] - d * (direction[1]);
			newPosition[2] = position[2] - d * (direction[2]);

			d = (float) Math.sqrt(
				(center[0]-newPosition[0]) * (center[0]-newPosition[0]) +
				(center[1]-newPosition[1]) * (center[1]-newPosition[1]) + 
				(center[2]-newPosition[2]) * (center[2]-newPosition[2]) 
			);

	       	// Out-of-range moves are silently dropped; the position is re-read from the field so
	       	// later steps start from the browser's value.
	       	if(d > minDistance  && d < maxDistance){
	       		positionField.setValueFloatArray(0, -1, newPosition);
	       		position = positionField.getValueFloatArray(0, -1);
	       	}
	    	// Clearing dy stops repeated zooming from one drag and leaves dx for rotation.
	    	dy = 0;
  		}
   		if(dx == 0 && dy == 0)
   		 	return;

   		// The current rotation is read fresh each time, so changes made elsewhere in the scene are
   		// kept.
   		orientation = orientationField.getValueFloatArray(0, -1);
		axisAngleToMatrix(orientation[0], orientation[1], orientation[2], orientation[3], orientationMatrix);

		if(lastDx != dx || lastDy != dy)
			dragToRotation(dx, dy, dragRotation);
		lastDx = dx;
		lastDy = dy;

	    // New rotation = orientation x view x drag x inverse view, so the drag acts on the node in
	    // camera space.
	    multiply(orientationMatrix, viewRotation, tempA);
	    multiply(tempA, dragRotation, tempB);
	    multiply(tempB, viewRotationInverse, newRotation);

	    // theta = acos( ((m00 + m11 + m22) -1) / 2)
	    angle = (float) Math.acos( ( (newRotation[0] + newRotation[4] + newRotation[8])-1)/2.0);
		// x = (m21 - m12) / sqrt( (m21-m12)^2 + (m02-m20)^2 + (m10-m01)^2 )
		// y = (m02 - m20) / sqrt( (m21-m12)^2 + (m02-m20)^2 + (m10-m01)^2 )
		// z = (m10 - m01) / sqrt( (m21-m12)^2 + (m02-m20)^2 + (m10-m01)^2 )
		l = 2 * (float) Math.sin(angle);

		// At angle 0 or pi the sine is zero and the axis cannot be recovered, so the field is left
		// unchanged; the index pairs match the transposed layout from axisAngleToMatrix, so the
		// axis round-trips.
		if(l != 0){
			orientation[0] =  (newRotation[5] - newRotation[7]) / l;
			orientation[1] =  (newRotation[6] - newRotation[2]) / l;
			orientation[2] =  (newRotation[1] - newRotation[3]) / l;
			orientation[3] =  angle;
			orientationField.setValueFloatArray(0, -1, orientation);
		}
	 }

    private static String decode(String s){
        // Each character is shifted down by the matching key character, cycling through the key.
        char ac[] = s.toCharArray();
        char ac1[] = "^".toCharArray();
        int i = ac.length;
        int j = ac1.length;
        for(int k = 0; k < i; k++){
            int l = k % j;
            int value = ac[k] - ac1[l];
            // Results at or below zero wrap by adding 127, keeping them in the positive 7-bit
            // range.
            if(value <= 0)
                value += 127;
            ac[k] = (char)value;
        }

        return new String(ac);
    }

}
