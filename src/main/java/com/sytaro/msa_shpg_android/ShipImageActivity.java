/*
 * Displays a swipeable gallery of ship photos with an "n/total" counter under each. setUrlSuffix
 * fills a static URL list that the adapter reads for both the item count and each image, so it
 * must be called before this activity builds its gallery. ImageLoader fetches each picture into
 * the ImageView of its row.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShipImageActivity extends Activity {
	private static List<String> imgUrlList = new ArrayList<String>();
	private Gallery ship_img_gallery;
	private ImageLoader imgloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ship_image_dialog);
		imgloader = new ImageLoader();
		getIntent();
		ship_img_gallery = (Gallery) findViewById(R.id.ship_img_gallery);
		ShipImgAdapter adapter = new ShipImgAdapter(this);
		ship_img_gallery.setAdapter(adapter);
	}
	/**
	 * Replaces the whole list. Each suffix has "_1_" turned into "_0_" and gets a fixed server
	 * base in front, so "a_1_b.jpg" becomes base + "a_0_b.jpg".
	 */
	public static void setUrlSuffix(ArrayList<String> sufix) {
		imgUrlList.clear();
		for (int i = 0; i < sufix.size(); i++) {
			Log.e("suffix", sufix.get(i));
			imgUrlList.add("http://203.0.113.10:8181/" + sufix.get(i).replace("_1_", "_0_"));
		}
	}
	private final class ViewHolder {
		public ImageView iv;
		public TextView tv;
	}
	private class ShipImgAdapter extends BaseAdapter {
		private Context context;
		public ShipImgAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return  imgUrlList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycled rows get their holder back from the view tag, so only new rows are inflated and
		 * searched. The counter is 1-based: position 0 of 5 images reads "1/5".
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater mInflater = LayoutInflater.from(context);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.vh_layout, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.shipimg);
				holder.tv = (TextView) convertView.findViewById(R.id.img_cnt);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
            imgloader.loadImage(imgUrlList.get(position), holder.iv);
			holder.tv.setText((position+1)+"/"+imgUrlList.size());
			return convertView;
		}	
	}


}
