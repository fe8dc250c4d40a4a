/*
 * Shows a streamer's posts as a vertical RecyclerView list through PostAdapter over the public
 * items list, which ServerApi.loadStreamerFeed fills with this fragment passed in. setStreamer and
 * setMainActivity must be called before the view is created, because onCreateView reads the nick
 * and the listeners click tabs on the activity. A header tap selects the main tab, and the back
 * icon finishes the activity. refresh reloads the feed and is called by PostImageDialogFragment
 * after a purchase.
 */
package com.quareno.yesliveclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.PostAdapter;

import com.bumptech.glide.Glide;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamerPostMainActivity;
import com.quareno.yesliveclient.domain.Streamer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class StreamerPostListFragment extends Fragment {

    public List items=new ArrayList();
    private Streamer streamer;
    private StreamerPostMainActivity mainActivity;
    public void setStreamer(Streamer item){
        this.streamer=item;
    }
    public void setMainActivity(StreamerPostMainActivity activity){
        this.mainActivity=activity;
    }

    public RecyclerView recyclerView;
    public TextView emptyView;
    public SwipeRefreshLayout refreshLayout;
    private PostAdapter postAdapter;
    private RelativeLayout headerBar;
    private ImageView backButton;
    public CircleImageView avatarView;
    /**
     * Unlike the grid fragment, this has no default value and the avatar load sets no error
     * placeholder.
     */
    private String headPic;
    public TextView subtitleView;
    public TextView nameView;
    private RelativeLayout footerBar;

    public void setHeadPic(String url){
        this.headPic=url;
    }

    /**
     * Uses postAdapter, which is created in onCreateView, so this only works after the view
     * exists.
     */
    public void refresh(){
        network.ServerApi.loadStreamerFeed(getActivity(),streamer,postAdapter,this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_poststreamerlist, container, false);
        recyclerView=view.findViewById(R.id.rv);
        refreshLayout=view.findViewById(R.id.streamer_main_refresher);
        headerBar=view.findViewById(R.id.title_bar);
        backButton=view.findViewById(R.id.close);
        avatarView=view.findViewById(R.id.person_head);
        footerBar=view.findViewById(R.id.footer);
        subtitleView=view.findViewById(R.id.title_subtitle);
        nameView=view.findViewById(R.id.title_main);
        emptyView=view.findViewById(R.id.empty_view);
        Glide.with(this).load(headPic).into(avatarView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                // Pull-to-refresh here only clears the spinner and does not reload the feed.
                refreshLayout.setRefreshing(false);
            }
        });
        postAdapter=new PostAdapter(getActivity(),items,this,streamer,true);
        // On the streamer's own post list the avatar does not reopen the same page.
        postAdapter.setAvatarClickDisabled(true);
        recyclerView.setAdapter(postAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Initial load, made after the adapter and layout manager are attached.
        network.ServerApi.loadStreamerFeed(getActivity(),streamer,postAdapter,this);
        nameView.setText(streamer.getNick());
        // a quick leftward swipe on the footer switches to the gallery tab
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
                        // Slow or rightward gestures are ignored. For example, a touch down at
                        // x=300 and up at x=100 after 500 ms passes both checks and selects the
                        // gallery tab.
                        if(upTime-downTime>=threshold||downX<upX){
                            return true;
                        }
                        if(downX>upX){
                            mainActivity.galleryTab.performClick();
                        }
                        return true;
                }
                return false;
            }
        });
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
        return view;
    }
}
