/*
 * Holds a rectangular map extent as four edges, each kept in two forms: a double in degrees and an
 * int scaled by one million. Every setter writes both forms, so the two stay in step whichever
 * pair of accessors a caller uses.
 */
package com.sytaro.msa_shpg_android.overlays;

public class MapScope {
	  private double right;
      private double left;
      private double top;
      private double bottom;
      /**
       * Each _e6 field is its double times 1,000,000, e.g. 121.5 is 121500000; ±180 gives
       * ±180000000, well inside int range.
       */
      private int right_e6;
      private int left_e6;
      private int top_e6;
      private int bottom_e6;
      
      public int getLeft_e6(){
    	  return left_e6;
      }
      
      public void setLeft_e6(int lef_e6){
    	   left_e6=lef_e6;
    	   left=(double)left_e6/1000000.0;
      }

	public int getRight_e6() {
		return right_e6;
	}

	public void setRight_e6(int right_e6) {
		this.right_e6 = right_e6;
		this.right=(double)this.right_e6/1000000.0;
	}

	public int getTop_e6() {
		return top_e6;
	}

	public void setTop_e6(int top_e6) {
		this.top_e6 = top_e6;
		this.top=(double)this.top_e6/1000000.0;
	}

	public int getBottom_e6() {
		return bottom_e6;
	}

	public void setBottom_e6(int bottom_e6) {
		this.bottom_e6 = bottom_e6;
		this.bottom=(double)this.bottom_e6/1000000.0;
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
		// The int cast truncates toward zero, so 31.2345678 stores 31234567 here, and precision
		// below a millionth is lost in this form.
		this.left_e6=(int)(this.left*1000000.0);
	}

	public double getRight() {
		return right;
	}

	public void setRight(double right) {
		this.right = right;
		this.right_e6=(int)(this.right*1000000.0);
	}

	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
		this.top_e6=(int)(this.top*1000000.0);
	}

	public double getBottom() {
		return bottom;
	}

	public void setBottom(double bottom) {
		this.bottom = bottom;
		this.bottom_e6=(int)(this.bottom*1000000.0);
	}

}
