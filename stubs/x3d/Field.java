// Stands in for the X3D browser's API: a field of floats of a node.
package x3d;

import java.util.Arrays;

public class Field
{
	private final float[] value;

	Field(float[] value){
		this.value = value;
	}

	public float[] getValueFloatArray(int start, int count){
		return Arrays.copyOfRange(value, start, count == -1 ? value.length : start + count);
	}

	public void setValueFloatArray(int start, int count, float[] values){
		System.arraycopy(values, 0, value, start, count == -1 ? value.length - start : count);
	}

	public String toString(){
		return Arrays.toString(value);
	}
}
