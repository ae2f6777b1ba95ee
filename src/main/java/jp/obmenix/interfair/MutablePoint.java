package jp.obmenix.interfair;

class MutablePoint {
	/**
	 * The X coordinate of this point.
	 */
	public float x;
	/**
	 * The Y coordinate of this point.
	 */
	public float y;

	public MutablePoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public MutablePoint set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}
}
