/*
 * Full-screen pager dialog over a list of post items held as JSON objects, with one inflated page
 * per item, opening at startIndex. As pages are selected or scrolled, a purchase bar shows the
 * price and an image or video icon for paid items and is hidden for the rest. Tapping the bar asks
 * for confirmation, calls ServerApi.purchaseMedia for the current page and refreshes the grid or
 * list fragment. Items come in two JSON shapes: price, ext and file nested under a "src" object,
 * or price, ext and src as top-level fields. Each handler tries the nested shape first and falls
 * back when a JSONException is thrown. The setters must be called before the dialog is shown,
 * because onCreateView and onDestroy read the values they set.
 */
package com.quareno.yesliveclient.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.adapter.ImagePagerAdapter;
import app.adapter.PostAdapter;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.Streamer;
import com.quareno.yesliveclient.views.ViewPagerFixed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostImageDialogFragment extends DialogFragment {
    private ViewPagerFixed pager;
    /**
     * Lets the anonymous listeners pass this fragment to purchaseMedia and to the fragment
     * transaction that removes it.
     */
    private PostImageDialogFragment self=this;
    /**
     * One inflated page view per item, index-aligned with items and handed to the pager adapter.
     */
    private List views=new ArrayList();
    private List items;
    private RelativeLayout purchaseBar;
    private RelativeLayout closeButton;
    private Context context;
    public ImagePagerAdapter pagerAdapter;
    private int startIndex;
    private ImageView typeIcon;
    private TextView priceText;
    private View purchaseView;
    private StreamerProfileFragment2 purchaseListener;
    private PostAdapter postAdapter;
    private StreamerPostGridFragment gridFragment;
    private StreamerPostListFragment listFragment;
    /**
     * Chooses the reload in onDestroy: true calls loadStreamerFeed, false calls
     * fetchStreamerPosts.
     */
    private boolean loadFeed=false;
    /**
     * Only the value 2 triggers a refresh of the grid fragment after a purchase is confirmed.
     */
    private int purchaseMode=0;

    /**
     * Clears the old page views so onCreateView inflates a fresh set matching the new list.
     */
    public void setItems(List items){views.clear();this.items=items;}
    public void setContext(Context context){this.context=context;}
    public void setLoadFeed(boolean value){this.loadFeed=value;}
    public void setPurchaseMode(int mode){this.purchaseMode=mode;}
    public void setStartIndex(int index){this.startIndex=index;}
    public void setPostAdapter(PostAdapter postAdapter){this.postAdapter=postAdapter;}
    private Streamer streamer;
    public void setStreamer(Streamer streamer){this.streamer=streamer;}
    public void setPurchaseListener(StreamerProfileFragment2 fragment){this.purchaseListener=fragment;}
    public void setGridFragment(StreamerPostGridFragment fragment){this.gridFragment=fragment;}
    public void setListFragment(StreamerPostListFragment fragment){this.listFragment=fragment;}
    public void setPurchaseView(View view){this.purchaseView=view;}

    /**
     * Returns the context given to setContext instead of the host's, so it is null until
     * setContext runs; onDestroy passes this value to the server calls.
     */
    public android.content.Context getContext(){
        return context;
    }

    /**
     * Reads the price from a top-level "price" field, or else from src.price, and reads the id as
     * an int. For example, {"id":42,"src":{"price":"5"}} gives price "5" and purchaseId "42". On a
     * JSONException both values stay empty strings, and the dialog is still shown.
     */
    private void showPurchaseDialog(int position){
        String price="";
        String itemId="";
        try {
            JSONObject object=(JSONObject)items.get(position);
            if(object.has("price"))
                price=object.getString("price");
            else
                price=object.getJSONObject("src").getString("price");
            // The id is read as an int and turned into a string because purchaseMedia takes the id
            // as text.
            itemId=""+object.getInt("id");
        }
        catch(JSONException e){e.printStackTrace();
        }
        // Copied into a final local so the anonymous click listener can capture it.
        final String purchaseId=itemId;
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        // The confirmItemPurchase format receives the price first and the nativeCurrency string
        // second.
        builder.setMessage(String.format(getResources().getString(R.string.confirmItemPurchase),price,getResources().getString(R.string.nativeCurrency)))
                .setCancelable(false)
                .setPositiveButton(R.string.ConfirmTitle,new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog,final int id){
                        network.ServerApi.purchaseMedia(getActivity(),purchaseId,purchaseListener,purchaseView,self,position);
                        // In purchaseMode 2, setGridFragment must have been called, because
                        // gridFragment is used without a check. The list fragment is refreshed
                        // whenever one was set.
                        if(purchaseMode==2)
                            gridFragment.refresh();
                        if(listFragment!=null)
                            listFragment.refresh();
                    }
                })
                .setNegativeButton(R.string.CancelTitle,new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog,final int id){
                        // Cancelling only closes the confirmation; no request is made.
                        dialog.cancel();
                    }
                });
        final android.app.AlertDialog alert=builder.create();
        alert.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view= inflater.inflate(R.layout.fragment_items_viewpager,container);
        pager=view.findViewById(R.id.pager);
        typeIcon=view.findViewById(R.id.item_type);
        priceText=view.findViewById(R.id.item_price);
        // Inflates one page per item. If items was never set, the exception is swallowed and views
        // stays empty.
        try{
            for(int i=0;i<items.size();i++)
                views.add(inflater.inflate(R.layout.fragment_items_page_full, null));
        }catch(Exception e){}
        purchaseBar=view.findViewById(R.id.purchasebar);
        purchaseBar.setOnClickListener(new RelativeLayout.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The purchase always applies to the page that is showing when the bar is tapped.
                showPurchaseDialog(pager.getCurrentItem());
            }
        });
        pagerAdapter=new ImagePagerAdapter(views,items,context);
        // The starting page is played here because later pages are only played from
        // onPageSelected.
        pagerAdapter.playItem(startIndex);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(startIndex);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int state){}
            @Override
            public void onPageSelected(int position){
                JSONObject object=(JSONObject)items.get(position);
                try{
                    JSONObject src=object.getJSONObject("src");
                    if(!src.getString("price").equals("0")&&!src.getString("file").contains("php")){
                        purchaseBar.setVisibility(View.VISIBLE);
                        if(object.getJSONObject("src").getString("ext").equals("0")){
                            typeIcon.setImageResource(R.drawable.white_image_48dp);
                            priceText.setText(String.format(getResources().getString(R.string.itemPriceHint),object.getJSONObject("src").getString("price")));
                        }else{typeIcon.setImageResource(R.drawable.white_video_48dp);priceText.setText(String.format(getResources().getString(R.string.itemPriceHint),object.getJSONObject("src").getString("price")));}
                    }else
                        purchaseBar.setVisibility(View.GONE);
                    // Reads a top-level "ext". If an item has only the nested shape, this throws
                    // after the bar was already updated, and the catch below still plays the item
                    // through src.ext.
                    if(object.getString("ext").equals("1"))
                        pagerAdapter.playItem(position);
                }catch(JSONException e){
                    // Flat shape: the bar is only touched when both "price" and "src" exist at the
                    // top level, and src is read as a string.
                    try{
                        if(object.has("price")&&object.has("src")){
                            if(!object.getString("price").equals("0")&&!object.getString("src").contains("php")){
                                purchaseBar.setVisibility(View.VISIBLE);
                                if(object.getString("ext").equals("0")){
                                    typeIcon.setImageResource(R.drawable.white_image_48dp);
                                    priceText.setText(String.format(getResources().getString(R.string.itemPriceHint),object.getString("price")));
                                }
                                else{typeIcon.setImageResource(R.drawable.white_video_48dp);priceText.setText(String.format(getResources().getString(R.string.itemPriceHint),object.getString("price")));}
                            }
                            else
                                purchaseBar.setVisibility(View.GONE);
                        }
                        // A nested item that reached this point through a missing top-level ext
                        // has no top-level "price", so the bar is left as already set. Its src.ext
                        // is then checked instead; for example, src.ext "1" plays the page.
                        if(object.has("ext")){
                            if(object.getString("ext").equals("1"))
                                pagerAdapter.playItem(position);
                        }
                        else{
                            if(object.getJSONObject("src").getString("ext").equals("1"))
                                pagerAdapter.playItem(position);
                        }
                    }catch(JSONException inE){inE.printStackTrace();}

                }
            }
            @Override
            public void onPageScrolled(int position,float positionOffset,int pageOffsetPixels){
                JSONObject object=(JSONObject)items.get(position);
                try{
                    JSONObject src=object.getJSONObject("src");
                    if(!src.getString("price").equals("0")&&!src.getString("file").contains("php")){
                        purchaseBar.setVisibility(View.VISIBLE);
                        if(object.getJSONObject("src").getString("ext").equals("0")){
                            typeIcon.setImageResource(R.drawable.white_image_48dp);
                            priceText.setText(String.format(getResources().getString(R.string.itemPriceHint),object.getJSONObject("src").getString("price")));
                        }else {
                            typeIcon.setImageResource(R.drawable.white_video_48dp);
                            priceText.setText(String.format(getResources().getString(R.string.itemPriceHint),object.getJSONObject("src").getString("price")));
                        }
                    }
                    else
                        purchaseBar.setVisibility(View.GONE);
                }catch(JSONException e){
                    try{
                        // Unlike onPageSelected, nothing is checked with has() here, so a missing
                        // key throws and the bar keeps its previous state.
                        if(!object.getString("price").equals("0")&&!object.getString("src").contains("php")){
                            purchaseBar.setVisibility(View.VISIBLE);
                            if(object.getString("ext").equals("0")){
                                typeIcon.setImageResource(R.drawable.white_image_48dp);
                                priceText.setText(String.format(getResources().getString(R.string.itemPriceHint),object.getString("price")));
                            }else {
                                typeIcon.setImageResource(R.drawable.white_video_48dp);
                                priceText.setText(String.format(getResources().getString(R.string.itemPriceHint),object.getString("price")));
                            }
                        }
                        else
                            purchaseBar.setVisibility(View.GONE);
                    }catch(JSONException ine){}
                }
            }
        });
        // The close control is the view with id like_button. Removing the fragment leads to
        // onDestroy, which triggers the reload.
        closeButton=view.findViewById(R.id.like_button);
        closeButton.setOnClickListener(new RelativeLayout.OnClickListener(){
            @Override
            public void onClick(View v){
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        return view;
    }

    /**
     * The feed is only reloaded when a PostAdapter was supplied, and loadFeed picks which server
     * call fills it.
     */
    public void onDestroy(){
        super.onDestroy();
        if(postAdapter!=null){
            if(loadFeed)
                network.ServerApi.loadStreamerFeed(getContext(),streamer,postAdapter,listFragment);
            else
                network.ServerApi.fetchStreamerPosts(getContext(),postAdapter,null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public int getTheme(){
        return R.style.App_Theme_ItemFragment;
    }


}
