/*
 * Shows a streamer's posts as a grid backed by PostGalleryAdapter over the public items list,
 * which ServerApi.loadStreamerGallery fills with this fragment passed in. setStreamer and
 * setMainActivity must be called before the view is created, because onCreateView reads the nick
 * and the listeners click tabs on the activity. A header tap selects the main tab, and the back
 * icon finishes the activity. refresh reloads the gallery and is called on pull-to-refresh and by
 * PostImageDialogFragment after a purchase.
 */
package com.quareno.yesliveclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.PostGalleryAdapter;

import com.bumptech.glide.Glide;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamerPostMainActivity;
import com.quareno.yesliveclient.domain.Streamer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class StreamerPostGridFragment extends Fragment {

    /**
     * The same list is passed to galleryAdapter, so the grid and this field share their contents.
     */
    public List items=new ArrayList();
    private Streamer streamer;
    private StreamerPostMainActivity mainActivity;
    public void setStreamer(Streamer item){
        this.streamer=item;
    }
    public void setMainActivity(StreamerPostMainActivity activity){
        this.mainActivity=activity;
    }

    public GridView gridView;
    public TextView emptyView;
    public SwipeRefreshLayout refreshLayout;
    private RelativeLayout headerBar;
    private ImageView backButton;
    public CircleImageView avatarView;
    /**
     * setHeadPic must run before onCreateView for the avatar to load. If loading fails,
     * default_head is shown.
     */
    private String headPic="";
    public TextView subtitleView;
    public TextView nameView;
    private RelativeLayout footerBar;
    public void setHeadPic(String url){
        this.headPic=url;
    }
    PostGalleryAdapter galleryAdapter;
    /**
     * Uses galleryAdapter, which only exists after onCreateView has run.
     */
    public void refresh(){
        network.ServerApi.loadStreamerGallery(getActivity(),streamer,galleryAdapter,this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_poststreamergallery, container, false);
        gridView=view.findViewById(R.id.grid);
        refreshLayout=view.findViewById(R.id.refresh);
        headerBar=view.findViewById(R.id.title_bar);
        backButton=view.findViewById(R.id.close);
        avatarView=view.findViewById(R.id.person_head);

        footerBar=view.findViewById(R.id.gallery_footer);
        subtitleView=view.findViewById(R.id.gallery_subtitle);
        nameView=view.findViewById(R.id.title_main);
        emptyView=view.findViewById(R.id.empty_view);
        Glide.with(this).load(headPic).error(R.drawable.default_head).into(avatarView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                // A pull reloads the gallery and clears the spinner.
                refresh();
                // The spinner is cleared as soon as the reload is requested, not when it finishes.
                refreshLayout.setRefreshing(false);
            }
        });
        nameView.setText(streamer.getNick());
        galleryAdapter=new PostGalleryAdapter(getActivity(),items);
        galleryAdapter.setFragment(this);
        gridView.setAdapter(galleryAdapter);
        // Initial load, made once the adapter is attached.
        network.ServerApi.loadStreamerGallery(getActivity(),streamer,galleryAdapter,this);
        headerBar.setOnClickListener(new RelativeLayout.OnClickListener(){
            @Override
            public void onClick(View v){
                mainActivity.mainTab.performClick();
            }
        });
        backButton.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View view){
                getActivity().finish();
            }
        });
        // a quick rightward swipe on the footer switches to the other tab
        footerBar.setOnTouchListener(new RelativeLayout.OnTouchListener(){
            float downX=0;
            float downY=0;
            long downTime=0;
            float upX=0;
            float upY=0;
            long upTime=0;
            // Gesture time limit in milliseconds; a touch held this long or longer does nothing.
            float threshold=1800;

            @Override
            public boolean onTouch(View v,MotionEvent event){
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        downX=event.getX();
                        downY=event.getY();
                        downTime=System.currentTimeMillis();
                        // Consuming ACTION_DOWN is what makes the view receive the matching
                        // ACTION_UP.
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        upX=event.getX();
                        upY=event.getY();
                        upTime=System.currentTimeMillis();
                        // A tap, meaning under 16 px of movement on both axes and under the time
                        // limit, is consumed without action.
                        if(Math.abs(upX-downX)<16&&Math.abs(upY-downY)<16&&upTime-downTime<threshold){
                            return true;
                        }
                        // Slow or leftward gestures are ignored. For example, a touch down at
                        // x=100 and up at x=300 after 400 ms passes both checks and selects the
                        // second tab.
                        if(upTime-downTime>=threshold||downX>upX){
                            return true;
                        }
                        if(downX<upX){
                            mainActivity.secondTab.performClick();
                        }
                        return true;
                }
                return false;
            }
        });

        return view;
    }
}
