/*
 * Menu row that fetches the current top topic and opens it when tapped. loadContent must be called
 * to set the header image and queue the request, and its response stores the topic and shows its
 * title. Until a response arrives, mTopic stays null and taps are ignored. Detaching from the
 * window cancels the queued request.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.model.TopTopic;
import com.pelbevo.moshui.model.Topic;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.UriUtils;

public class RowSlidingMenuTopic extends FrameLayout implements View.OnClickListener{
	
	private static final String TAG = LogUtils.makeLogTag(RowSlidingMenuTopic.class);
	
	private final TextView mText;
	private Topic mTopic;

	public RowSlidingMenuTopic(Context context) {
		super(context);
        LayoutInflater.from(context).inflate(R.layout.row_sliding_menu_topic, this);
        
        mText = (TextView) findViewById(R.id.text);
        
        setOnClickListener(this);
	}

	public RowSlidingMenuTopic setText(int resid){
		mText.setText(resid);
		return this;
	}
	
	public void loadContent(){		
		
		((NetworkImageView)findViewById(R.id.img)).setImageUrl("http://www.notes.example/uploads/topics/top.jpg", App.getImageLoader());
		
		String url = UriUtils.getUrl("search/topic/top");
		SafeGsonRequest<TopTopic> request = new SafeGsonRequest<TopTopic>(url, TopTopic.class, null, 
                new Response.Listener<TopTopic>() {

                    @Override
                    public void onResponse(TopTopic response) {
                    	mTopic = response.item;
                        mText.setText(mTopic.title);
                    }

                }, null);
		// Tagged with the class-wide TAG so onDetachedFromWindow can cancel it; every instance of
		// this class shares the same tag.
		request.setTag(TAG);
        App.getRequestQueue().add(request);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LogUtils.LOGI(TAG, "onDetachedFromWindow");
		// Cancelling by tag also cancels requests queued by any other instance of this class.
		// Volley does not deliver responses for cancelled requests, so onResponse will not touch a
		// detached view.
		App.getRequestQueue().cancelAll(TAG);
	}

	@Override
	public void onClick(View v) {
		if(mTopic != null){
			IntentUtils.gotoTopic(mTopic, v.getContext());
		}
	}
	
}
