/*
 * Draws a four-digit numeric verification code and checks typed input against it. Each draw after
 * a refresh request makes new random digits and stores them; other draws repaint the stored
 * digits. checkVcode compares the input and also requests a new code for the next draw, so every
 * check, right or wrong, replaces the code.
 */
package com.sytaro.msa_shpg_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class VerifyCodeView extends View {
	private final int TEXT_SIZE = 30;
	private String vcode; 
	Paint mPaint;
	private boolean refresh = true;
	public VerifyCodeView(Context context) {
		super(context);
		init();
	}
	public VerifyCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public VerifyCodeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(false);
		mPaint.setStrokeWidth(4);
		mPaint.setTextSize(TEXT_SIZE);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// The origin moves to (15, 30) and each digit is drawn at x = i*30 + 3, so the four digits
		// sit at x = 3, 33, 63 and 93 on baseline 3.
		canvas.translate(15, 30);
		mPaint.setColor(0xFF0000FF);
		// A missing or wrong-length stored code forces a new one, so the substring loop below
		// always has four characters to read.
		if (vcode == null || vcode.length() != 4)
            refresh = true;
		if (refresh) {
			Random random  = new Random();  
	        
	        //产生4位数的随机数  
	        String sRand="";  
	        for (int i=0;i<4;i++){  
	            String rand   =   String.valueOf(random.nextInt(10));  
	            canvas.drawText(rand, i*TEXT_SIZE +3, 3, mPaint); 
	            sRand+=rand;  
	        }  
	      //把验证码保存起来  
	        saveCode(sRand);    
	        canvas.restore();
	        refresh = false;
		}
		else {
            for (int i = 0; i < 4; i++) {
                String rand = vcode.substring(i, i+1);
                canvas.drawText(rand, i * TEXT_SIZE + 3, 3, mPaint);
            }
            canvas.restore();
        }
	}
	
	
	private void saveCode(String code){
		vcode = code;
		if(vcode != null) {        
			//过滤空格  
	        vcode = vcode.replaceAll("\\s", "");  
		}
	}
	public boolean checkVcode(String code){
		// The comparison below still uses the current code, because the new code is made only when
		// onDraw next runs.
		refresh = true;
		invalidate();
        boolean check = false;  
        // A null or empty input, or a null or empty stored code, fails. Whitespace in the input is
        // removed before the exact match, so "12 34" matches "1234".
        if(code!=null && vcode!=null && !"".equals(code) && !"".equals(vcode)){  
            if(code.replaceAll("\\s*", "").equals(vcode))  
            	check = true;  
        }  
        return check;  
    }
}
