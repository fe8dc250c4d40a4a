/*
 * Binds each post item to a card_post card: the avatar, the text fields, the favorite and like
 * controls, and a photo grid built in code. onCreateViewHolder inflates the card and
 * PostViewHolder caches its views once. onBindViewHolder fills those views and sets click handlers
 * that call network.ServerApi, start StreamerPostMainActivity or open a PostImageDialogFragment.
 * The photo grid is rebuilt on every bind from the item's photos JSON. In grid mode each entry's
 * file value is rewritten first, then one of five layouts is chosen by entry count, and each tile
 * gets badges from its ext, price and isPay fields. The favorite handler edits the shared items
 * list in place and then calls setItems, which rebinds every row.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamerPostMainActivity;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.domain.PostArticle;
import com.quareno.yesliveclient.domain.Streamer;
import com.quareno.yesliveclient.fragments.PostImageDialogFragment;
import com.quareno.yesliveclient.fragments.StreamerPostListFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds six fields that every bind reads: the post list, the host context, the streamer and list
 * fragment used for feed reloads, the grid flag that controls URL rewriting, and the avatar-click
 * switch. RecyclerView calls adapter methods on the main thread, and the click handlers set here
 * also run there. The fields are therefore read and written from that one thread, and nothing in
 * the class synchronizes them.
 */
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder> {

    /**
     * Raw list whose elements are cast to PostArticle on every access, so an element of any other
     * type fails with ClassCastException at bind or click time. The reference is stored as given,
     * not copied. The favorite handler edits these PostArticle objects in place, and getItemCount
     * reports this list's size, so outside changes to the list show up on the next bind.
     */
    private List items;
    /**
     * Used for Glide requests, layout inflation and every view built in code during a bind. The
     * photo click handlers cast it to Activity to reach getFragmentManager, so a context that is
     * not an Activity only fails once a tile is tapped, not when the card is bound.
     */
    private Context context;
    /**
     * Passed only to network.ServerApi.loadStreamerFeed and to the image dialog through
     * setStreamer, and in both places only when fragment is non-null. It is never read for
     * display.
     */
    private Streamer streamer;
    /**
     * When true, onBindViewHolder rewrites each photo entry's file value before it lays out tiles.
     * When false, the entries go to the tiles and the dialog with their original values. The flag
     * is set once, in the constructor.
     */
    private boolean gridMode;
    /**
     * May be null, and each use is guarded. With null, a favorite toggle makes no feed reload
     * request, and the image dialog opens without the setLoadFeed, setListFragment and setStreamer
     * calls.
     */
    private StreamerPostListFragment fragment;
    /**
     * Read during each bind. The setter does not notify the adapter, so a change only reaches a
     * card when that card is bound again.
     */
    private boolean avatarClickDisabled=false;

    /**
     * Stores every argument by reference and starts no binding. RecyclerView asks for rows once
     * the adapter is attached. Pass null for fragment to turn off feed reloads after favorite
     * toggles and the dialog's feed setup.
     */
    public PostAdapter(Context context, List items, StreamerPostListFragment fragment, Streamer streamer, boolean gridMode) {
        this.context = context;
        this.items = items;
        this.fragment=fragment;
        this.streamer=streamer;
        this.gridMode=gridMode;
    }

    /**
     * Ignores viewType because every row uses the same card_post layout. The holder does its view
     * lookups once per inflated card, and RecyclerView reuses that holder across many binds.
     */
    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the inflater build layout params from the
        // parent while leaving the attach to RecyclerView, which adds the item view itself when it
        // places the row.
        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.card_post, parent, false);
        return new PostViewHolder(view);
    }

    /**
     * Fills a recycled card for the post at position in a fixed order: header fields, three click
     * handlers, favorite state, like state, then the photo grid. Every listener is set anew on
     * each bind, which replaces the one left by the post previously shown in this holder. Each
     * listener captures this bind's article and holder. The photo part runs inside one try block,
     * so a JSONException stops tile building but leaves the header, favorite and like parts
     * already set.
     */
    @Override
    public void onBindViewHolder(final PostViewHolder holder, final int position) {
        // The cast is unchecked at compile time because items is a raw List. An element that is
        // not a PostArticle throws ClassCastException here, before anything on the card changes.
        final PostArticle article= (PostArticle) items.get(position);
        String headPicUrl=article.getHeadpic().contains("https://")?article.getHeadpic():StreamersActivity.photoUrl+article.getHeadpic();
        // Loading into the same avatar view makes Glide drop any request still pending from the
        // previous post bound to this holder, so a slow earlier image cannot land on this card.
        Glide.with(context).load(headPicUrl).into(holder.avatar);
        holder.content.setText(article.getContent());
        holder.nick.setText(article.getNick());
        holder.date.setText(article.getAdate());
        // The counts are shown exactly as the item holds them, as text. The favorite handler below
        // parses all_favorite with Integer.parseInt, so that field must stay decimal integer text
        // for a toggle to succeed.
        holder.likeCount.setText(article.getAll_like());
        holder.favoriteCount.setText(article.getAll_favorite());
        // Looks the publisher up in the shared StreamersActivity.streamerMap when the button is
        // tapped, not at bind time. The map's contents at that moment decide which value is cast
        // to Streamer and handed to network.ServerApi.openChatWithStreamer.
        holder.profileButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                network.ServerApi.openChatWithStreamer(context, (Streamer) StreamersActivity.streamerMap.get(article.getPuber_id()));
            }
        });
        // Opens StreamerPostMainActivity for this post's publisher and passes puber_id under the
        // extra key "puberid". The receiving activity must read that exact key. The listener is
        // set even when avatarClickDisabled is true, and the line below then turns clicks off.
        holder.avatar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,StreamerPostMainActivity.class);
                intent.putExtra("puberid",article.getPuber_id());
                context.startActivity(intent);
            }
        });
        // This must stay after setOnClickListener above, because setting a listener makes the view
        // clickable again. Moving this line earlier would leave the avatar clickable even when
        // avatarClickDisabled is true.
        if(avatarClickDisabled) holder.avatar.setClickable(false);
        // Chooses the filled or the empty favorite icon from the item's favorite flag. Any value
        // other than exactly "1", such as "0" or "true", counts as not favorited. The icon is set
        // in both branches because the holder may still show the previous post's icon.
        if(article.getFavorite().equals("1")){
            holder.favoriteButton.setImageResource(R.drawable.illu_favorite_fill);
        }else {
            holder.favoriteButton.setImageResource(R.drawable.illu_favorite_empty);
        }
        // Toggles the favorite state for the post's publisher rather than for the single post. It
        // calls network.ServerApi.toggleStreamerDelete with the favorite button and count views.
        // It then updates every item with the same puber_id, asks for a feed reload when a
        // fragment is present, and rebinds all rows through setItems.
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the flag when the button is tapped, from the captured article. A tap on
                // another card by the same publisher has already flipped this item's flag through
                // the loop below, so this branch sees the current state and not the one shown at
                // bind time.
                if(article.getFavorite().equals("1")){
                    // The first argument is 1 when the item is currently favorited and 0
                    // otherwise; see the else branch. Integer.parseInt requires puber_id to be
                    // decimal integer text, for example "12". Any other text throws
                    // NumberFormatException before the request is made.
                    network.ServerApi.toggleStreamerDelete(context,1,Integer.parseInt(article.getPuber_id()),holder.favoriteButton,null,holder.favoriteCount);
                    // Takes the publisher id from the item at the position captured when this card
                    // was bound, not from the adapter position at tap time.
                    String puberId=((PostArticle)items.get(position)).getPuber_id();
                    // Walks the whole list so that every post by the same publisher shows the
                    // change, not only the tapped one. Example: three posts by puber_id "12", each
                    // with all_favorite "5" and favorite "1", all end with favorite "0" and
                    // all_favorite "4". The count is parsed and written back as decimal text, so a
                    // non-numeric count throws part way through the loop.
                    for(int i=0;i<items.size();i++){
                        if(puberId.equals(((PostArticle)items.get(i)).getPuber_id())){
                            ((PostArticle)items.get(i)).setFavorite("0");
                            ((PostArticle)items.get(i)).setAll_favorite(""+(Integer.parseInt(((PostArticle)items.get(i)).getAll_favorite())-1));
                        }
                    }
                }else {
                    // Sends 0 as the first argument, the value used when the item is not favorited
                    // at tap time.
                    network.ServerApi.toggleStreamerDelete(context,0,Integer.parseInt(article.getPuber_id()),holder.favoriteButton,null,holder.favoriteCount);
                    String puberId=((PostArticle)items.get(position)).getPuber_id();
                    // Mirrors the loop above in the other direction. The same three posts with
                    // all_favorite "4" and favorite "0" each become "5" and "1". Only items whose
                    // puber_id equals puberId exactly, with the same case and no extra spaces, are
                    // touched.
                    for(int i=0;i<items.size();i++){
                        if(puberId.equals(((PostArticle)items.get(i)).getPuber_id())){
                            ((PostArticle)items.get(i)).setAll_favorite(""+(Integer.parseInt(((PostArticle)items.get(i)).getAll_favorite())+1));
                            ((PostArticle)items.get(i)).setFavorite("1");
                        }
                    }
                }
                // Runs after the local list update, so the rows show the new state whether or not
                // a reload is made. With a null fragment no reload is requested, and the locally
                // edited values are all the list has.
                if(fragment!=null) network.ServerApi.loadStreamerFeed(context,streamer,PostAdapter.this,fragment);
                // Passes the same list back to setItems, whose notifyDataSetChanged rebinds every
                // visible row from the edited items. Without it, the other cards by this publisher
                // would keep their old icon and count until they scrolled off and were bound
                // again.
                setItems(items);
            }
        });
        // The like state decides both the icon and which listener is attached, so a card keeps
        // calling the same action until it is bound again. Any my_like value other than exactly
        // "1" counts as not liked.
        if(article.getMy_like().equals("1")){
            holder.likeButton.setImageResource(R.drawable.illu_thumb_up_fill);
            // The tint is set together with the icon in both branches because the view is
            // recycled. Skipping it in one branch would leave the previous post's tint on this
            // button.
            holder.likeButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#458CFF")));
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the button, the post id, the like count held at bind time and the
                    // count view to network.ServerApi.unlikePost. This adapter does not update the
                    // item's my_like or all_like after either like call.
                    network.ServerApi.unlikePost(context,holder.likeButton,article.getId(),article.getAll_like(),holder.likeCount);
                }
            });
        }else {
            holder.likeButton.setImageResource(R.drawable.illu_thumb_up);
            // White tint for the not-liked icon. It overwrites any tint left by a liked post
            // previously bound to this holder.
            holder.likeButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same arguments as the unlike call. The count passed is the value the item
                    // held when this card was bound, not one read at tap time.
                    network.ServerApi.likePost(context,holder.likeButton,article.getId(),article.getAll_like(),holder.likeCount);
                }
            });
        }
        // A JSONException raised while parsing or reading photo fields ends the whole photo
        // section. Tiles already added to the rows stay visible and the remaining entries are
        // skipped. Runtime exceptions such as NullPointerException are not caught here.
        try{
            // The photos string is parsed afresh on every bind. The URL rewriting below therefore
            // changes only this parsed copy and never the string the article holds, and binding
            // the same item again repeats the rewrite from the original values.
            JSONArray photoArray=new JSONArray(article.getPhotos());
            // Holds the entries handed to PostImageDialogFragment. In both modes it receives every
            // entry of photoArray exactly once and in array order. A tile's loop index i is
            // therefore also its index in this list, which the setStartIndex calls rely on.
            List<JSONObject> streamerPostArticlePhotos=new ArrayList<>();
            //清除照片區域以避免新增同樣照片在同個區域背景渲染出一樣的結果
            holder.firstRow.removeAllViews();
            // Both rows are emptied before any branch runs. A post with an empty photo array
            // matches none of the count branches below, so it shows empty rows instead of the
            // previous post's tiles.
            holder.secondRow.removeAllViews();
            // Outside grid mode the entries are collected unchanged. A video entry keeps its
            // original file value and takes the picture path in the layout code below unless that
            // value already contains ".mp4".
            if(!gridMode){
                for(int i=0;i<photoArray.length();i++){
                    streamerPostArticlePhotos.add(photoArray.getJSONObject(i));
                }
            }else {
                // In grid mode each entry is rewritten in place before layout. getJSONObject
                // returns the object stored in photoArray, so the file values changed here are the
                // same ones the layout loops later read back from photoArray.
                for(int i=0;i<photoArray.length();i++){
                    //是影片
                    JSONObject singlePhoto=photoArray.getJSONObject(i);
                    // ext "1" selects the video handling, and every other ext value takes the
                    // picture branch. A missing src object or ext key throws JSONException and
                    // ends the photo section.
                    if(singlePhoto.getJSONObject("src").getString("ext").equals("1")){
                        //付款過的影片
                        if(singlePhoto.getJSONObject("src").getString("isPay").equals("1")){
                            // Paid entries get their file replaced by StreamersActivity.payPicUrl
                            // plus one path segment with its ".jpg" cut off. Which segment is used
                            // depends on how many "/"-separated parts the path has, as traced
                            // below.
                            try{
                                // Worked case: "a/b/c/d/e/p1.jpg" splits into six parts, part 5 is
                                // "p1.jpg", and splitting that on ".jpg" leaves "p1", so file
                                // becomes payPicUrl followed by "p1". String.split takes a regular
                                // expression, so the dot in ".jpg" matches any single character.
                                if(singlePhoto.getJSONObject("src").getString("file").split("/").length==6){
                                    singlePhoto.getJSONObject("src").put("file", StreamersActivity.payPicUrl+singlePhoto.getJSONObject("src").getString("file").split("/")[5].split(".jpg")[0]);
                                }else {
                                    // Any part count other than six uses part 4. "a/b/c/d/p2.jpg"
                                    // has five parts, so file becomes payPicUrl followed by "p2".
                                    // With fewer than five parts the index is out of range and the
                                    // catch below runs.
                                    singlePhoto.getJSONObject("src").put("file", StreamersActivity.payPicUrl+singlePhoto.getJSONObject("src").getString("file").split("/")[4].split(".jpg")[0]);
                                }
                            }catch (Exception err){
                                // Catches any exception from the rewrite, including an
                                // out-of-range split index. The file value is then left as it was,
                                // written to the error log, and the entry is still added below.
                                Log.e("gggg1234errr",singlePhoto.getJSONObject("src").getString("file"));
                            }
                            // Paid video entries are added with the rewritten value. Whether they
                            // later take the .mp4 path depends on whether that value contains
                            // ".mp4".
                            streamerPostArticlePhotos.add(singlePhoto);
                        }else { //非付過費的情況，轉換mp4格式設定成影片模式
                            // Unpaid video entries whose file lacks ".mp4" get the text before the
                            // first ".jpg" match plus ".mp4". "v/clip.jpg" becomes "v/clip.mp4",
                            // and a value with no match just gets ".mp4" appended. This sends them
                            // to the .mp4 path of the layout code.
                            if(!singlePhoto.getJSONObject("src").getString("file").contains(".mp4")){
                                singlePhoto.getJSONObject("src").put("file",singlePhoto.getJSONObject("src").getString("file").split(".jpg")[0]+".mp4");
                            }
                            streamerPostArticlePhotos.add(singlePhoto);
                        }
                    }else { //是圖片
                        //付過費的圖片
                        if(singlePhoto.getJSONObject("src").getString("isPay").equals("1")){
                            try{
                                // Same segment rule as for paid videos: six parts use part 5, any
                                // other count uses part 4, and a failure leaves the file
                                // unchanged.
                                if(singlePhoto.getJSONObject("src").getString("file").split("/").length==6){
                                    singlePhoto.getJSONObject("src").put("file", StreamersActivity.payPicUrl+singlePhoto.getJSONObject("src").getString("file").split("/")[5].split(".jpg")[0]);
                                }else {
                                    singlePhoto.getJSONObject("src").put("file", StreamersActivity.payPicUrl+singlePhoto.getJSONObject("src").getString("file").split("/")[4].split(".jpg")[0]);
                                }
                            }catch (Exception err){
                                Log.e("gggg1234errr",singlePhoto.getJSONObject("src").getString("file"));
                            }
                        }
                        // Picture entries are added whether or not they were paid, which keeps
                        // this list aligned index for index with photoArray.
                        streamerPostArticlePhotos.add(singlePhoto);
                    }
                }
            }
            // The layout depends only on the number of entries: 1, 2, 3, 4, or 5 and more. A count
            // of 0 matches no branch, so the rows stay empty. The single-entry branch makes one
            // square tile, screenWidth pixels wide, in firstRow.
            if(photoArray.length()==1){
                // Runs once, since this branch needs exactly one entry. It keeps the same loop
                // shape as the other count branches.
                for(int i=0;i<photoArray.length();i++){
                    // Reads file back from photoArray, so in grid mode it sees the value rewritten
                    // above: paid entries carry the payPicUrl form and unpaid videos the ".mp4"
                    // form.
                    String file=photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                    // Files without ".mp4" load as pictures through Glide's default request. Files
                    // that contain ".mp4" go to the else branch, which loads with asBitmap and
                    // never adds the cookie header.
                    if(!file.contains(".mp4")){
                        ImageView picView=new ImageView(context);
                        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The cookie is considered for any file value that contains "php" anywhere
                        // in it, in a directory name as well as an extension. Whether the header
                        // is actually sent is decided by isPhotoHost below.
                        if(file.contains("php")){ //php 產生的圖片需帶 cookie 取得
                            // An anonymous Headers whose getHeaders builds a fresh map with a
                            // single "cookie" entry each time it is called.
                            Headers headers = new Headers() {
                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> headers = new HashMap<>();
                                    // The cookie is read when Glide asks for headers, not when the
                                    // tile is bound. It therefore uses whatever value
                                    // network.ServerApi.cookie holds at load time.
                                    headers.put("cookie", network.ServerApi.cookie);
                                    return headers;
                                }
                            };
                            String glidePhotoUrl;
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")){
                                glidePhotoUrl=photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            }else {
                                glidePhotoUrl=StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            }
                            // Only URLs whose scheme and host match StreamersActivity.photoUrl get
                            // the GlideUrl that carries the header. Any other URL, including an
                            // absolute one on a different host, is loaded through a plain GlideUrl
                            // with no cookie.
                            GlideUrl glideUrl=isPhotoHost(glidePhotoUrl)?new GlideUrl(glidePhotoUrl, headers):new GlideUrl(glidePhotoUrl);
                            Glide.with(context).load(glideUrl).into(picView);
                        }else {
                            // Pictures that are not php use the same https-or-prefix rule but a
                            // plain string model, so Glide adds no extra header.
                            String photoUrl= photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")?photoArray.getJSONObject(i).getJSONObject("src").getString("file"):StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            Glide.with(context).load(photoUrl).into(picView);
                        }
                        // Tile size is computed in pixels from StreamersActivity.screenWidth. With
                        // a width of 1080 the single tile is 1080 by 1080 pixels.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                StreamersActivity.screenWidth,
                                StreamersActivity.screenWidth);
                        params.weight = 1.0f;
                        // In this branch i is always 0, so no left margin is set. The check is the
                        // same one used by the multi-tile branches.
                        if(i!=0) {
                            params.setMargins(8, 0, 0, 0);
                        }
                        picView.setLayoutParams(params);
                        // Copies i into a final local so the click listener created in this
                        // iteration keeps this tile's index after the loop moves on.
                        final int photoIndex=i;
                        picView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                // Each tap builds a new dialog that starts at this tile's index
                                // within streamerPostArticlePhotos. In this picture path the
                                // dialog also receives the adapter itself.
                                PostImageDialogFragment dialogFragment=new PostImageDialogFragment();
                                dialogFragment.setStartIndex(photoIndex);
                                dialogFragment.setItems(streamerPostArticlePhotos);
                                dialogFragment.setPostAdapter(PostAdapter.this);
                                dialogFragment.setContext(context);
                                // With a list fragment present, the dialog also gets
                                // setLoadFeed(true), the fragment and the streamer. Without one,
                                // those three calls are skipped and the dialog gets only index,
                                // items, adapter and context.
                                if(fragment!=null) {
                                    dialogFragment.setLoadFeed(true);
                                    dialogFragment.setListFragment(fragment);
                                    dialogFragment.setStreamer(streamer);
                                }
                                // Casts context to Activity and uses the framework
                                // getFragmentManager with the tag "streamerInfoImageFragment".
                                // Every tile in this adapter uses that same tag.
                                dialogFragment.show(((Activity)context).getFragmentManager(),"streamerInfoImageFragment");
                            }
                        });
                        // Video entries get a RelativeLayout with the picture at the bottom, a
                        // movie badge and a centered play button above it, and then an optional
                        // lock or unlock badge.
                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                            // The wrapper matches the tile's size, here screenWidth square, so the
                            // centered play button lands in the middle of the picture.
                            RelativeLayout picLayout=new RelativeLayout(context);
                            RelativeLayout.LayoutParams picLayoutParams=new RelativeLayout.LayoutParams(
                                    StreamersActivity.screenWidth,
                                    StreamersActivity.screenWidth);
                            picLayout.setLayoutParams(picLayoutParams);

                            ImageView statusPic=new ImageView(context);
                            statusPic.setImageResource(R.drawable.illu_movie);
                            ImageView statusPic2=new ImageView(context);
                            statusPic2.setImageResource(R.drawable.play_button);
                            // The movie badge is 80 by 80 pixels, aligned to the parent's right
                            // edge and, with no vertical rule, to its top.
                            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            statusPic.setLayoutParams(params2);
                            // The play button is 160 by 160 pixels and centered both ways. At a
                            // 1080-pixel tile it covers about 15 percent of the width.
                            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                            params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                            statusPic2.setLayoutParams(params3);

                            // Add order sets drawing order. The picture goes in first, so the
                            // badges added after it are drawn on top of it.
                            picLayout.addView(picView);
                            picLayout.addView(statusPic);
                            picLayout.addView(statusPic2);
                            // Badge rule used by every tile in this adapter. With a price other
                            // than "0", isPay "0" shows the lock and any other isPay shows the
                            // unlock. With price "0", isPay "1" shows the unlock and anything else
                            // shows no badge. Example: price "30" with isPay "0" gives the lock;
                            // price "0" with isPay "0" gives none.
                            if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_lock);
                                    // The lock badge has no alignment rules, so RelativeLayout
                                    // places it at the top-left corner, opposite the movie badge.
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }else {
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }else {
                                // A free entry still shows the unlock badge when isPay is "1", for
                                // example price "0" with isPay "1".
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }

                            // The finished wrapper, not the bare picture, is what goes into the
                            // row.
                            holder.firstRow.addView(picLayout);
                        }else {
                            // Picture entries get the same square wrapper and the same lock rules,
                            // but no movie badge or play button.
                            RelativeLayout picLayout=new RelativeLayout(context);
                            RelativeLayout.LayoutParams picLayoutParams=new RelativeLayout.LayoutParams(
                                    StreamersActivity.screenWidth,
                                    StreamersActivity.screenWidth);
                            picLayout.setLayoutParams(picLayoutParams);
                            picLayout.addView(picView);
                            // Example for a picture tile: price "15" with isPay "1" shows the
                            // unlock badge at the top-left, and price "15" with isPay "0" shows
                            // the lock.
                            if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_lock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }else {
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }else {
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }
                            // Single-tile layouts put their tile in firstRow, and secondRow stays
                            // empty after the clear above.
                            holder.firstRow.addView(picLayout);
                        }
                    }else {
                        // The .mp4 path handles entries whose file contains ".mp4". In grid mode
                        // that includes the unpaid videos renamed above.
                        ImageView picView=new ImageView(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                StreamersActivity.screenWidth,
                                StreamersActivity.screenWidth);
                        params.weight = 1.0f;
                        if(i!=0) {
                            params.setMargins(8, 0, 0, 0);
                        }
                        String photoUrl= photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")?photoArray.getJSONObject(i).getJSONObject("src").getString("file"):StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                        picView.setAdjustViewBounds(false);
                        // CENTER_CROP scales the decoded image to cover the whole square tile and
                        // crops whatever overflows on the long side.
                        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // asBitmap asks Glide to decode the URL into a Bitmap, and no header is
                        // added here, whatever the host.
                        Glide.with(context).asBitmap().load(photoUrl).into(picView);
                        picView.setLayoutParams(params);
                        final int photoIndex=i;
                        // This listener does not call setPostAdapter, unlike the picture path, so
                        // a dialog opened from an .mp4 tile has no adapter reference.
                        picView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                PostImageDialogFragment dialogFragment=new PostImageDialogFragment();
                                dialogFragment.setStartIndex(photoIndex);
                                dialogFragment.setItems(streamerPostArticlePhotos);
                                dialogFragment.setContext(context);
                                if(fragment!=null) {
                                    dialogFragment.setLoadFeed(true);
                                    dialogFragment.setListFragment(fragment);
                                    dialogFragment.setStreamer(streamer);
                                }
                                dialogFragment.show(((Activity)context).getFragmentManager(),"streamerInfoImageFragment");
                            }
                        });
                        // Within the .mp4 path the ext check still decides the badges. An .mp4
                        // file whose ext is not "1" gets no movie or play badge, only the lock
                        // rules.
                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                            RelativeLayout picLayout=new RelativeLayout(context);
                            picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                    StreamersActivity.screenWidth,
                                    StreamersActivity.screenWidth));

                            ImageView statusPic=new ImageView(context);
                            statusPic.setImageResource(R.drawable.illu_movie);
                            ImageView statusPic2=new ImageView(context);
                            statusPic2.setImageResource(R.drawable.play_button);
                            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                            params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                            statusPic2.setLayoutParams(params3);
                            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            statusPic.setLayoutParams(params2);
                            picLayout.addView(picView);
                            picLayout.addView(statusPic);
                            picLayout.addView(statusPic2);

                            // Same lock rule as the picture tiles. A paid, not yet bought video
                            // shows both the movie badge on the right and the lock on the left.
                            if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_lock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }else {
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }else {
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }
                            // The single .mp4 tile also goes to firstRow at full width.
                            holder.firstRow.addView(picLayout);
                        }else {
                            RelativeLayout picLayout=new RelativeLayout(context);
                            picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                    StreamersActivity.screenWidth,
                                    StreamersActivity.screenWidth));
                            picLayout.addView(picView);
                            if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_lock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }else {
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }else {
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }
                            holder.firstRow.addView(picLayout);
                        }

                    }
                }
            }else if(photoArray.length()==2){
                // Two entries: both tiles go side by side into firstRow at half the screen width.
                // With screenWidth 1080 each is 540 by 540. Integer division drops any remainder,
                // so 1081 also gives 540.
                for(int i=0;i<photoArray.length();i++){
                    String file=photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                    if(!file.contains(".mp4")){
                        ImageView picView=new ImageView(context);
                        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Same cookie rule as the single layout: the header is built for php files
                        // and attached only when isPhotoHost accepts the final URL.
                        if(file.contains("php")){ //php 產生的圖片需帶 cookie 取得
                            Headers headers = new Headers() {
                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("cookie", network.ServerApi.cookie);
                                    return headers;
                                }
                            };
                            String glidePhotoUrl;
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")){
                                glidePhotoUrl=photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            }else {
                                glidePhotoUrl=StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            }
                            GlideUrl glideUrl=isPhotoHost(glidePhotoUrl)?new GlideUrl(glidePhotoUrl, headers):new GlideUrl(glidePhotoUrl);
                            Glide.with(context).load(glideUrl).into(picView);
                        }else {
                            String photoUrl= photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")?photoArray.getJSONObject(i).getJSONObject("src").getString("file"):StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            Glide.with(context).load(photoUrl).into(picView);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                StreamersActivity.screenWidth/2,
                                StreamersActivity.screenWidth/2);
                        params.weight = 1.0f;
                        // Only the second tile (i = 1) gets the 8-pixel left margin in its params,
                        // which separates it from the first.
                        if(i!=0) {
                            params.setMargins(8, 0, 0, 0);
                        }
                        picView.setLayoutParams(params);
                        final int photoIndex=i;
                        picView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                PostImageDialogFragment dialogFragment=new PostImageDialogFragment();
                                dialogFragment.setStartIndex(photoIndex);
                                dialogFragment.setItems(streamerPostArticlePhotos);
                                dialogFragment.setPostAdapter(PostAdapter.this);
                                dialogFragment.setContext(context);
                                if(fragment!=null) {
                                    dialogFragment.setLoadFeed(true);
                                    dialogFragment.setListFragment(fragment);
                                    dialogFragment.setStreamer(streamer);
                                }
                                dialogFragment.show(((Activity)context).getFragmentManager(),"streamerInfoImageFragment");
                            }
                        });
                        // The video wrapper here is half the screen width square, so the 160-pixel
                        // play button takes a larger share of the tile than in the single layout:
                        // 160 of 540 pixels at width 1080.
                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                            RelativeLayout picLayout=new RelativeLayout(context);
                            picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                    StreamersActivity.screenWidth/2,
                                    StreamersActivity.screenWidth/2));

                            ImageView statusPic=new ImageView(context);
                            statusPic.setImageResource(R.drawable.illu_movie);
                            ImageView statusPic2=new ImageView(context);
                            statusPic2.setImageResource(R.drawable.play_button);
                            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                            params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                            statusPic2.setLayoutParams(params3);
                            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            statusPic.setLayoutParams(params2);
                            picLayout.addView(picView);
                            picLayout.addView(statusPic);
                            picLayout.addView(statusPic2);

                            // Example with two entries: a paid picture with price "20" and isPay
                            // "0", next to a free one with price "0" and isPay "0", shows a lock
                            // on the left tile and no badge on the right.
                            if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_lock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }else {
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }else {
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }
                            // Both entries are added to firstRow in loop order, so entry 0 is on
                            // the left and entry 1 on the right.
                            holder.firstRow.addView(picLayout);
                        }else {
                            RelativeLayout picLayout=new RelativeLayout(context);
                            picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                    StreamersActivity.screenWidth/2,
                                    StreamersActivity.screenWidth/2));
                            picLayout.addView(picView);
                            if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_lock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }else {
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }else {
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }
                            holder.firstRow.addView(picLayout);
                        }
                    }else {
                        // The .mp4 tiles in this layout use the same half-width size and index-1
                        // margin as the picture tiles.
                        ImageView picView=new ImageView(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                StreamersActivity.screenWidth/2,
                                StreamersActivity.screenWidth/2);
                        params.weight = 1.0f;
                        if(i!=0) {
                            params.setMargins(8, 0, 0, 0);
                        }
                        picView.setAdjustViewBounds(false);
                        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        String photoUrl= photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")?photoArray.getJSONObject(i).getJSONObject("src").getString("file"):StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                        Glide.with(context).asBitmap().load(photoUrl).into(picView);
                        picView.setLayoutParams(params);
                        final int photoIndex=i;
                        picView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                // As in the other .mp4 paths, the dialog here is opened without
                                // setPostAdapter.
                                PostImageDialogFragment dialogFragment=new PostImageDialogFragment();
                                dialogFragment.setStartIndex(photoIndex);
                                dialogFragment.setItems(streamerPostArticlePhotos);
                                dialogFragment.setContext(context);
                                if(fragment!=null) {
                                    dialogFragment.setLoadFeed(true);
                                    dialogFragment.setListFragment(fragment);
                                    dialogFragment.setStreamer(streamer);
                                }
                                dialogFragment.show(((Activity)context).getFragmentManager(),"streamerInfoImageFragment");
                            }
                        });
                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                            RelativeLayout picLayout=new RelativeLayout(context);
                            picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                    StreamersActivity.screenWidth/2,
                                    StreamersActivity.screenWidth/2));

                            ImageView statusPic=new ImageView(context);
                            statusPic.setImageResource(R.drawable.illu_movie);
                            ImageView statusPic2=new ImageView(context);
                            statusPic2.setImageResource(R.drawable.play_button);
                            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                            params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                            statusPic2.setLayoutParams(params3);
                            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            statusPic.setLayoutParams(params2);
                            picLayout.addView(picView);
                            picLayout.addView(statusPic);
                            picLayout.addView(statusPic2);

                            // Same badge rule for half-width video tiles: the 80-pixel lock sits
                            // top-left and the 80-pixel movie badge top-right. At width 1080 that
                            // leaves 380 pixels between them.
                            if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_lock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }else {
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }else {
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }
                            // Two-entry .mp4 tiles join firstRow in loop order, next to any
                            // picture tile already added.
                            holder.firstRow.addView(picLayout);
                        }else {
                            RelativeLayout picLayout=new RelativeLayout(context);
                            picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                    StreamersActivity.screenWidth/2,
                                    StreamersActivity.screenWidth/2));
                            picLayout.addView(picView);
                            if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_lock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }else {
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }else {
                                if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                    ImageView statusPic3=new ImageView(context);
                                    statusPic3.setImageResource(R.drawable.illu_unlock);
                                    statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                    picLayout.addView(statusPic3);
                                }
                            }
                            holder.firstRow.addView(picLayout);
                        }
                    }
                }
            }else if(photoArray.length()==3){
                // Three entries: entry 0 takes a full-width tile in firstRow, and entries 1 and 2
                // share secondRow at half width. With screenWidth 1080 that is a 1080-pixel tile
                // above two 540-pixel tiles.
                for(int i=0;i<photoArray.length();i++){
                    String file=photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                    if(!file.contains(".mp4")){
                        ImageView picView=new ImageView(context);
                        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Same cookie rule as the smaller layouts; only the tile size and the row
                        // differ with the index.
                        if(file.contains("php")){ //php 產生的圖片需帶 cookie 取得
                            Headers headers = new Headers() {
                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("cookie", network.ServerApi.cookie);
                                    return headers;
                                }
                            };
                            String glidePhotoUrl;
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")){
                                glidePhotoUrl=photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            }else {
                                glidePhotoUrl=StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            }
                            GlideUrl glideUrl=isPhotoHost(glidePhotoUrl)?new GlideUrl(glidePhotoUrl, headers):new GlideUrl(glidePhotoUrl);
                            Glide.with(context).load(glideUrl).into(picView);
                        }else {
                            String photoUrl= photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")?photoArray.getJSONObject(i).getJSONObject("src").getString("file"):StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            Glide.with(context).load(photoUrl).into(picView);
                        }
                        // params starts as null, and both arms of the if/else assign it, so the
                        // weight call below never meets null.
                        LinearLayout.LayoutParams params = null;
                        if(i==0){
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth,
                                    StreamersActivity.screenWidth);
                        }else {
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth/2,
                                    StreamersActivity.screenWidth/2);
                        }
                        params.weight = 1.0f;
                        // Only entry 2, the right tile in secondRow, gets the left margin. Entry 0
                        // sits alone in firstRow and entry 1 starts secondRow.
                        if(i==2){
                            params.setMargins(8, 0, 0, 0);
                        }
                        picView.setLayoutParams(params);
                        final int photoIndex=i;
                        picView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                PostImageDialogFragment dialogFragment=new PostImageDialogFragment();
                                dialogFragment.setStartIndex(photoIndex);
                                dialogFragment.setItems(streamerPostArticlePhotos);
                                // The dialog opens at the tapped entry's index, so tapping the
                                // right-hand tile of secondRow starts it at index 2.
                                dialogFragment.setPostAdapter(PostAdapter.this);
                                dialogFragment.setContext(context);
                                if(fragment!=null) {
                                    dialogFragment.setLoadFeed(true);
                                    dialogFragment.setListFragment(fragment);
                                    dialogFragment.setStreamer(streamer);
                                }
                                dialogFragment.show(((Activity)context).getFragmentManager(),"streamerInfoImageFragment");
                            }
                        });
                        // The index decides both the wrapper size and the row: index 0 goes to
                        // firstRow at full width, and the others go to secondRow at half width.
                        if(i==0){
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth,
                                        StreamersActivity.screenWidth));

                                ImageView statusPic=new ImageView(context);
                                statusPic.setImageResource(R.drawable.illu_movie);
                                ImageView statusPic2=new ImageView(context);
                                statusPic2.setImageResource(R.drawable.play_button);
                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                statusPic2.setLayoutParams(params3);
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                statusPic.setLayoutParams(params2);
                                picLayout.addView(picView);
                                picLayout.addView(statusPic);
                                picLayout.addView(statusPic2);

                                // Badge rule on the full-width first tile: price "10" with isPay
                                // "1" gives the unlock badge. Price "10" with any isPay other than
                                // "0" gives the unlock as well.
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                // Entry 0 is the only tile in firstRow for this layout.
                                holder.firstRow.addView(picLayout);
                            }else {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth,
                                        StreamersActivity.screenWidth));
                                picLayout.addView(picView);
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.firstRow.addView(picLayout);
                            }
                        }else {
                            // Wrapper for entries 1 and 2, half the width square, matching the
                            // picture params set above.
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/2,
                                        StreamersActivity.screenWidth /2));

                                ImageView statusPic=new ImageView(context);
                                statusPic.setImageResource(R.drawable.illu_movie);
                                ImageView statusPic2=new ImageView(context);
                                statusPic2.setImageResource(R.drawable.play_button);
                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                statusPic2.setLayoutParams(params3);
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                statusPic.setLayoutParams(params2);
                                picLayout.addView(picView);
                                picLayout.addView(statusPic);
                                picLayout.addView(statusPic2);

                                // For the smaller tiles of secondRow the badge sizes stay fixed at
                                // 80 and 160 pixels, so they cover a larger share of each
                                // 540-pixel tile than of the 1080-pixel one above.
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                // Entries 1 and 2 fill secondRow left to right in loop order.
                                holder.secondRow.addView(picLayout);
                            }else {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/2,
                                        StreamersActivity.screenWidth /2));
                                picLayout.addView(picView);
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.secondRow.addView(picLayout);
                            }
                        }
                    }else {
                        // The .mp4 tiles follow the same three-entry plan: full width for index 0,
                        // half width in secondRow for 1 and 2, and a margin on 2 only.
                        ImageView picView=new ImageView(context);
                        LinearLayout.LayoutParams params = null;
                        if(i==0){
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth,
                                    StreamersActivity.screenWidth);
                        }else {
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth/2,
                                    StreamersActivity.screenWidth/2);
                        }
                        params.weight = 1.0f;
                        if(i==2){
                            params.setMargins(8, 0, 0, 0);
                        }
                        picView.setAdjustViewBounds(false);
                        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        String photoUrl= photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")?photoArray.getJSONObject(i).getJSONObject("src").getString("file"):StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                        Glide.with(context).asBitmap().load(photoUrl).into(picView);
                        picView.setLayoutParams(params);
                        final int photoIndex=i;
                        picView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                PostImageDialogFragment dialogFragment=new PostImageDialogFragment();
                                dialogFragment.setStartIndex(photoIndex);
                                dialogFragment.setItems(streamerPostArticlePhotos);
                                dialogFragment.setContext(context);
                                if(fragment!=null) {
                                    dialogFragment.setLoadFeed(true);
                                    dialogFragment.setListFragment(fragment);
                                    dialogFragment.setStreamer(streamer);
                                }
                                dialogFragment.show(((Activity)context).getFragmentManager(),"streamerInfoImageFragment");
                            }
                        });
                        // The row choice for .mp4 tiles depends on the index alone, the same as
                        // for picture tiles, so mixed posts keep entry order across both rows.
                        if(i==0){
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth,
                                        StreamersActivity.screenWidth));

                                ImageView statusPic=new ImageView(context);
                                statusPic.setImageResource(R.drawable.illu_movie);
                                ImageView statusPic2=new ImageView(context);
                                statusPic2.setImageResource(R.drawable.play_button);
                                // The params here are created in a different order from the other
                                // branches, but the movie badge still aligns right and the play
                                // button still centers.
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                statusPic.setLayoutParams(params2);
                                statusPic2.setLayoutParams(params3);
                                picLayout.addView(picView);
                                picLayout.addView(statusPic);
                                picLayout.addView(statusPic2);

                                // Same lock rule. A free video with price "0" and isPay "0" shows
                                // only the movie badge and the play button.
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.firstRow.addView(picLayout);
                            }else {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth,
                                        StreamersActivity.screenWidth));
                                picLayout.addView(picView);
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.firstRow.addView(picLayout);
                            }
                        }else {
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/2,
                                        StreamersActivity.screenWidth /2));

                                ImageView statusPic=new ImageView(context);
                                statusPic.setImageResource(R.drawable.illu_movie);
                                ImageView statusPic2=new ImageView(context);
                                statusPic2.setImageResource(R.drawable.play_button);
                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                statusPic2.setLayoutParams(params3);
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                statusPic.setLayoutParams(params2);
                                picLayout.addView(picView);
                                picLayout.addView(statusPic);
                                picLayout.addView(statusPic2);

                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                // secondRow receives entries 1 and 2 here too, so when .mp4 and
                                // picture entries are mixed they still appear in loop order within
                                // the row.
                                holder.secondRow.addView(picLayout);
                            }else {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/2,
                                        StreamersActivity.screenWidth /2));
                                picLayout.addView(picView);
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.secondRow.addView(picLayout);
                            }
                        }
                    }
                }
            }else if(photoArray.length()==4){
                // Four entries: entry 0 takes a full-width tile in firstRow, and entries 1 to 3 go
                // to secondRow at a third of the screen width. With screenWidth 1080 each small
                // tile is 360 by 360; with 1000 it is 333 by 333 after integer division.
                for(int i=0;i<photoArray.length();i++){
                    String file=photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                    if(!file.contains(".mp4")){
                        ImageView picView=new ImageView(context);
                        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Same cookie rule; the header map is only consulted when Glide actually
                        // makes the request for this tile.
                        if(file.contains("php")){ //php 產生的圖片需帶 cookie 取得
                            Headers headers = new Headers() {
                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("cookie", network.ServerApi.cookie);
                                    return headers;
                                }
                            };
                            String glidePhotoUrl;
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")){
                                glidePhotoUrl=photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            }else {
                                glidePhotoUrl=StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            }
                            GlideUrl glideUrl=isPhotoHost(glidePhotoUrl)?new GlideUrl(glidePhotoUrl, headers):new GlideUrl(glidePhotoUrl);
                            Glide.with(context).load(glideUrl).into(picView);
                        }else {
                            String photoUrl= photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")?photoArray.getJSONObject(i).getJSONObject("src").getString("file"):StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            Glide.with(context).load(photoUrl).into(picView);
                        }
                        LinearLayout.LayoutParams params = null;
                        if(i==0){
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth,
                                    StreamersActivity.screenWidth);
                        }else {
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth/3,
                                    StreamersActivity.screenWidth/3);
                        }
                        params.weight = 1.0f;
                        // Entries 2 and 3 get the left margin so the three tiles in secondRow are
                        // separated. Entry 1 starts the row and has none.
                        if(i==2 || i==3){
                            params.setMargins(8, 0, 0, 0);
                        }
                        picView.setLayoutParams(params);
                        final int photoIndex=i;
                        picView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                PostImageDialogFragment dialogFragment=new PostImageDialogFragment();
                                dialogFragment.setStartIndex(photoIndex);
                                dialogFragment.setItems(streamerPostArticlePhotos);
                                // Picture tiles in this layout also pass the adapter to the
                                // dialog, like the picture tiles of the other counts.
                                dialogFragment.setPostAdapter(PostAdapter.this);
                                dialogFragment.setContext(context);
                                if(fragment!=null) {
                                    dialogFragment.setLoadFeed(true);
                                    dialogFragment.setListFragment(fragment);
                                    dialogFragment.setStreamer(streamer);
                                }
                                dialogFragment.show(((Activity)context).getFragmentManager(),"streamerInfoImageFragment");
                            }
                        });
                        // Index 0 goes to firstRow with a full-width wrapper, and indexes 1 to 3
                        // take the else branch into secondRow.
                        if(i==0){
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth,
                                        StreamersActivity.screenWidth));

                                ImageView statusPic=new ImageView(context);
                                statusPic.setImageResource(R.drawable.illu_movie);
                                ImageView statusPic2=new ImageView(context);
                                statusPic2.setImageResource(R.drawable.play_button);
                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                statusPic2.setLayoutParams(params3);
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                statusPic.setLayoutParams(params2);
                                picLayout.addView(picView);
                                picLayout.addView(statusPic);
                                picLayout.addView(statusPic2);

                                // Badge rule on the first tile, as elsewhere: a paid entry with
                                // isPay "0" gets the lock at the top-left, beside the movie badge
                                // at the top-right.
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    } else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }

                                holder.firstRow.addView(picLayout);
                            }else {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth,
                                        StreamersActivity.screenWidth));
                                picLayout.addView(picView);
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.firstRow.addView(picLayout);
                            }
                        }else {
                            // At a third of the width the 160-pixel play button covers 160 of 360
                            // pixels when screenWidth is 1080. Both 80-pixel badges sit in the top
                            // corners of the same tile, 200 pixels apart.
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/3,
                                        StreamersActivity.screenWidth/3));

                                ImageView statusPic=new ImageView(context);
                                statusPic.setImageResource(R.drawable.illu_movie);
                                ImageView statusPic2=new ImageView(context);
                                statusPic2.setImageResource(R.drawable.play_button);
                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                statusPic2.setLayoutParams(params3);
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                statusPic.setLayoutParams(params2);
                                picLayout.addView(picView);
                                picLayout.addView(statusPic);
                                picLayout.addView(statusPic2);

                                // Same badge rule for the third-width tiles. Price "5" with isPay
                                // "0" shows the lock, and with isPay "1" the unlock.
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                // Entries 1, 2 and 3 land in secondRow in loop order.
                                holder.secondRow.addView(picLayout);
                            }else {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/3,
                                        StreamersActivity.screenWidth/3));
                                picLayout.addView(picView);
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.secondRow.addView(picLayout);
                            }
                        }
                    }else {
                        // The .mp4 tiles here use the same sizes and margins as the picture tiles
                        // of this branch. Their listeners omit setPostAdapter, as in the other
                        // .mp4 paths.
                        ImageView picView=new ImageView(context);
                        LinearLayout.LayoutParams params = null;
                        // For video entries in the four-photo case, index 0 gets full width, as
                        // image entries at index 0 do.
                        if(i==0){
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth,
                                    StreamersActivity.screenWidth);
                        }else {
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth/3,
                                    StreamersActivity.screenWidth/3);
                        }
                        params.weight = 1.0f;
                        if(i==2 || i==3){
                            params.setMargins(8, 0, 0, 0);
                        }
                        picView.setAdjustViewBounds(false);
                        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        String photoUrl= photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")?photoArray.getJSONObject(i).getJSONObject("src").getString("file"):StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                        Glide.with(context).asBitmap().load(photoUrl).into(picView);
                        picView.setLayoutParams(params);
                        final int photoIndex=i;
                        picView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                PostImageDialogFragment dialogFragment=new PostImageDialogFragment();
                                dialogFragment.setStartIndex(photoIndex);
                                dialogFragment.setItems(streamerPostArticlePhotos);
                                dialogFragment.setContext(context);
                                if(fragment!=null) {
                                    dialogFragment.setLoadFeed(true);
                                    dialogFragment.setListFragment(fragment);
                                    dialogFragment.setStreamer(streamer);
                                }
                                dialogFragment.show(((Activity)context).getFragmentManager(),"streamerInfoImageFragment");
                            }
                        });
                        // Index 0 of the .mp4 path also goes to firstRow at full width; indexes 1
                        // to 3 go to secondRow.
                        if(i==0){
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth,
                                        StreamersActivity.screenWidth));

                                ImageView statusPic=new ImageView(context);
                                statusPic.setImageResource(R.drawable.illu_movie);
                                ImageView statusPic2=new ImageView(context);
                                statusPic2.setImageResource(R.drawable.play_button);
                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                statusPic2.setLayoutParams(params3);
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                statusPic.setLayoutParams(params2);
                                picLayout.addView(picView);
                                picLayout.addView(statusPic);
                                picLayout.addView(statusPic2);

                                // Lock rule on the full-width .mp4 tile: price other than "0" with
                                // isPay "0" gives the lock.
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.firstRow.addView(picLayout);
                            }else {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth,
                                        StreamersActivity.screenWidth));
                                picLayout.addView(picView);
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.firstRow.addView(picLayout);
                            }
                        }else {
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")){
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/3,
                                        StreamersActivity.screenWidth/3));

                                ImageView statusPic=new ImageView(context);
                                statusPic.setImageResource(R.drawable.illu_movie);
                                ImageView statusPic2=new ImageView(context);
                                statusPic2.setImageResource(R.drawable.play_button);
                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                statusPic2.setLayoutParams(params3);
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                statusPic.setLayoutParams(params2);
                                picLayout.addView(picView);
                                picLayout.addView(statusPic);
                                picLayout.addView(statusPic2);

                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                // Third-width video wrappers for indexes 1 to 3 go into secondRow,
                                // as in the picture path.
                                holder.secondRow.addView(picLayout);
                            }else {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/3,
                                        StreamersActivity.screenWidth/3));
                                picLayout.addView(picView);
                                // A third-width picture tile from the .mp4 path gets only the lock
                                // rule, with no movie badge, when ext is not "1".
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.secondRow.addView(picLayout);
                            }
                        }
                    }
                }
            }else if(photoArray.length()>=5){
                // Five or more entries: only the first five are drawn. Two half-width tiles go to
                // firstRow and three third-width tiles to secondRow, and the last of those may
                // carry the remaining count. These text params center the count inside its tile.
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // The count text and its tile are built once per bind before the loop, even when
                // there are exactly five entries and neither is used.
                TextView morePicText=new TextView(context);
                // Shows the number of entries beyond the first five: 8 entries put 8 - 5 = 3 in
                // the text. setTextSize(16) is in scaled pixels.
                morePicText.setText("還有"+(photoArray.length()-5)+"張");
                morePicText.setTextSize(16);
                morePicText.setLayoutParams(textParams);
                // This tile goes straight into secondRow, so it gets LinearLayout params: a third
                // of the screen width square, the same size as its neighbours.
                RelativeLayout lastTile=new RelativeLayout(context);
                lastTile.setLayoutParams(new LinearLayout.LayoutParams(
                        StreamersActivity.screenWidth/3,
                        StreamersActivity.screenWidth/3));
                // The bound is a fixed 5 rather than photoArray.length(). Entries from index 5 on
                // are never drawn here, but they are still handed to the dialog through
                // streamerPostArticlePhotos.
                for(int i=0;i<5;i++) {
                    String file=photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                    if(!file.contains(".mp4")){
                        ImageView picView=new ImageView(context);
                        LinearLayout.LayoutParams params = null;
                        // Indexes 0 and 1 are half width, 540 each at screenWidth 1080, and
                        // indexes 2 to 4 are a third, 360 each.
                        if (i == 0||i==1) {
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth/2,
                                    StreamersActivity.screenWidth/2);
                        } else {
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth/3,
                                    StreamersActivity.screenWidth/3);
                        }
                        params.weight = 1.0f;
                        // Margins go on the second tile of firstRow (index 1) and on the second
                        // and third tiles of secondRow (indexes 3 and 4).
                        if(i==1||i==3||i==4){
                            params.setMargins(8, 0, 0, 0);
                        }
                        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Same cookie rule as the smaller layouts: the header is built for php
                        // files and attached only when isPhotoHost accepts the final URL.
                        if(file.contains("php")){ //php 產生的圖片需帶 cookie 取得
                            Headers headers = new Headers() {
                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("cookie", network.ServerApi.cookie);
                                    return headers;
                                }
                            };
                            String glidePhotoUrl;
                            if(photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")){
                                glidePhotoUrl=photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            }else {
                                glidePhotoUrl=StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            }
                            GlideUrl glideUrl=isPhotoHost(glidePhotoUrl)?new GlideUrl(glidePhotoUrl, headers):new GlideUrl(glidePhotoUrl);
                            Glide.with(context).load(glideUrl).into(picView);
                        }else {
                            String photoUrl= photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")?photoArray.getJSONObject(i).getJSONObject("src").getString("file"):StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                            Glide.with(context).load(photoUrl).into(picView);
                        }
                        picView.setLayoutParams(params);
                        final int photoIndex = i;
                        picView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PostImageDialogFragment dialogFragment = new PostImageDialogFragment();
                                dialogFragment.setStartIndex(photoIndex);
                                dialogFragment.setItems(streamerPostArticlePhotos);
                                // Every drawn tile, including the count tile at index 4, opens the
                                // dialog with the full entry list, so the start index still
                                // matches photoArray.
                                dialogFragment.setPostAdapter(PostAdapter.this);
                                dialogFragment.setContext(context);
                                if(fragment!=null) {
                                    dialogFragment.setLoadFeed(true);
                                    dialogFragment.setListFragment(fragment);
                                    dialogFragment.setStreamer(streamer);
                                }
                                dialogFragment.show(((Activity) context).getFragmentManager(), "streamerInfoImageFragment");
                            }
                        });
                        // Indexes 0 and 1 form firstRow with half-width wrappers, and indexes 2 to
                        // 4 take the else branch.
                        if (i == 0 || i == 1) {
                            if (photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")) {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/2,
                                        StreamersActivity.screenWidth/2));
                                ImageView statusPic=new ImageView(context);
                                statusPic.setImageResource(R.drawable.illu_movie);
                                ImageView statusPic2=new ImageView(context);
                                statusPic2.setImageResource(R.drawable.play_button);
                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                statusPic2.setLayoutParams(params3);
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                statusPic.setLayoutParams(params2);
                                picLayout.addView(picView);
                                picLayout.addView(statusPic);
                                picLayout.addView(statusPic2);
                                // Badge rule for the half-width first-row tiles: price other than
                                // "0" with isPay "0" shows the lock; with price "0" only isPay "1"
                                // adds the unlock.
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                // firstRow ends with two tiles in this layout, entry 0 on the left
                                // and entry 1 on the right.
                                holder.firstRow.addView(picLayout);
                            } else {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/2,
                                        StreamersActivity.screenWidth/2));
                                picLayout.addView(picView);
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.firstRow.addView(picLayout);
                            }
                        } else {
                            // The fifth tile is placed in lastTile together with the count text. It
                            // takes no lock or play badges, even if the entry is a paid item or a
                            // video.
                            if (i == 4 && photoArray.length() > 5) {
                                // The picture is added before the count text, so the text is drawn
                                // on top of it. The picture keeps the tap handler set above with
                                // index 4.
                                lastTile.addView(picView);
                                lastTile.addView(morePicText);
                                // With more than five entries, index 4's tile is this count tile
                                // instead of a badged wrapper. With exactly five, the else branch
                                // handles it like indexes 2 and 3.
                                holder.secondRow.addView(lastTile);
                            } else {
                                // Indexes 2 and 3, and index 4 when there are exactly five
                                // entries, get the usual third-width wrapper with badges.
                                if (photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")) {
                                    RelativeLayout picLayout=new RelativeLayout(context);
                                    picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                            StreamersActivity.screenWidth/3,
                                            StreamersActivity.screenWidth/3));
                                    ImageView statusPic=new ImageView(context);
                                    statusPic.setImageResource(R.drawable.illu_movie);
                                    ImageView statusPic2=new ImageView(context);
                                    statusPic2.setImageResource(R.drawable.play_button);
                                    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                    params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    statusPic2.setLayoutParams(params3);
                                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    statusPic.setLayoutParams(params2);
                                    picLayout.addView(picView);
                                    picLayout.addView(statusPic);
                                    picLayout.addView(statusPic2);
                                    // Same badge rule for the third-width tiles of secondRow, for
                                    // example price "8" with isPay "1" gives the unlock badge.
                                    if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_lock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }else {
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_unlock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }
                                    }else {
                                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_unlock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }
                                    }
                                    // secondRow fills left to right with indexes 2, 3 and 4 in
                                    // loop order.
                                    holder.secondRow.addView(picLayout);
                                } else {
                                    RelativeLayout picLayout=new RelativeLayout(context);
                                    picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                            StreamersActivity.screenWidth/3,
                                            StreamersActivity.screenWidth/3));
                                    picLayout.addView(picView);
                                    if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_lock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }else {
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_unlock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }
                                    }else {
                                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_unlock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }
                                    }
                                    holder.secondRow.addView(picLayout);
                                }
                            }
                        }
                    }else {
                        // The .mp4 path of this layout uses the same half and third sizes, margins
                        // and count-tile rule as the picture path. Only the asBitmap load, the
                        // missing cookie step and the missing setPostAdapter call differ.
                        ImageView picView=new ImageView(context);
                        LinearLayout.LayoutParams params = null;
                        if (i == 0||i==1) {
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth/2,
                                    StreamersActivity.screenWidth/2);
                        } else {
                            params = new LinearLayout.LayoutParams(
                                    StreamersActivity.screenWidth/3,
                                    StreamersActivity.screenWidth/3);
                        }
                        params.weight = 1.0f;
                        if(i==1||i==3||i==4){
                            params.setMargins(8, 0, 0, 0);
                        }
                        picView.setAdjustViewBounds(false);
                        picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        String photoUrl= photoArray.getJSONObject(i).getJSONObject("src").getString("file").contains("https://")?photoArray.getJSONObject(i).getJSONObject("src").getString("file"):StreamersActivity.photoUrl+photoArray.getJSONObject(i).getJSONObject("src").getString("file");
                        Glide.with(context).asBitmap().load(photoUrl).into(picView);
                        picView.setLayoutParams(params);
                        final int photoIndex = i;
                        picView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PostImageDialogFragment dialogFragment = new PostImageDialogFragment();
                                dialogFragment.setStartIndex(photoIndex);
                                dialogFragment.setItems(streamerPostArticlePhotos);
                                dialogFragment.setContext(context);
                                if(fragment!=null) {
                                    dialogFragment.setLoadFeed(true);
                                    dialogFragment.setListFragment(fragment);
                                    dialogFragment.setStreamer(streamer);
                                }
                                dialogFragment.show(((Activity) context).getFragmentManager(), "streamerInfoImageFragment");
                            }
                        });
                        // Indexes 0 and 1 of the .mp4 path also form firstRow at half width.
                        if (i == 0 || i == 1) {
                            if (photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")) {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/2,
                                        StreamersActivity.screenWidth/2));
                                ImageView statusPic=new ImageView(context);
                                statusPic.setImageResource(R.drawable.illu_movie);
                                ImageView statusPic2=new ImageView(context);
                                statusPic2.setImageResource(R.drawable.play_button);
                                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                statusPic2.setLayoutParams(params3);
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                statusPic.setLayoutParams(params2);
                                picLayout.addView(picView);
                                picLayout.addView(statusPic);
                                picLayout.addView(statusPic2);

                                // The lock rule is unchanged for .mp4 tiles in firstRow: a paid
                                // entry not yet bought shows the lock at the top-left.
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.firstRow.addView(picLayout);
                            } else {
                                RelativeLayout picLayout=new RelativeLayout(context);
                                picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        StreamersActivity.screenWidth/2,
                                        StreamersActivity.screenWidth/2));
                                picLayout.addView(picView);
                                if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_lock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }else {
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }else {
                                    if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                        ImageView statusPic3=new ImageView(context);
                                        statusPic3.setImageResource(R.drawable.illu_unlock);
                                        statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                        picLayout.addView(statusPic3);
                                    }
                                }
                                holder.firstRow.addView(picLayout);
                            }
                        } else {
                            // An .mp4 entry at index 4 also becomes the count tile when there are
                            // more than five entries, without any movie or play badge.
                            if (i == 4 && photoArray.length() > 5) {
                                lastTile.addView(picView);
                                lastTile.addView(morePicText);
                                holder.secondRow.addView(lastTile);
                            } else {
                                if (photoArray.getJSONObject(i).getJSONObject("src").getString("ext").equals("1")) {
                                    RelativeLayout picLayout=new RelativeLayout(context);
                                    picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                            StreamersActivity.screenWidth/3,
                                            StreamersActivity.screenWidth/3));
                                    ImageView statusPic=new ImageView(context);
                                    statusPic.setImageResource(R.drawable.illu_movie);
                                    ImageView statusPic2=new ImageView(context);
                                    statusPic2.setImageResource(R.drawable.play_button);
                                    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(160, 160);;
                                    params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    statusPic2.setLayoutParams(params3);
                                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(80, 80);;
                                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    statusPic.setLayoutParams(params2);
                                    picLayout.addView(picView);
                                    picLayout.addView(statusPic);
                                    picLayout.addView(statusPic2);

                                    // Third-width .mp4 video tiles get the movie badge, the play
                                    // button and the usual lock rule, the same as picture-path
                                    // video tiles.
                                    if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_lock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }else {
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_unlock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }
                                    }else {
                                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_unlock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }
                                    }
                                    holder.secondRow.addView(picLayout);
                                } else {
                                    RelativeLayout picLayout=new RelativeLayout(context);
                                    picLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                            StreamersActivity.screenWidth/3,
                                            StreamersActivity.screenWidth/3));
                                    picLayout.addView(picView);
                                    if(!photoArray.getJSONObject(i).getJSONObject("src").getString("price").equals("0")){
                                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("0")){
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_lock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }else {
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_unlock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }
                                    }else {
                                        if(photoArray.getJSONObject(i).getJSONObject("src").getString("isPay").equals("1")){
                                            ImageView statusPic3=new ImageView(context);
                                            statusPic3.setImageResource(R.drawable.illu_unlock);
                                            statusPic3.setLayoutParams(new RelativeLayout.LayoutParams(80, 80));;
                                            picLayout.addView(statusPic3);
                                        }
                                    }
                                    // After the loop, firstRow holds two tiles and secondRow holds
                                    // three, whether or not the count tile was used.
                                    holder.secondRow.addView(picLayout);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Only the stack trace is printed. The card keeps whatever header fields and tiles
            // were set before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the session cookie may go with a request. It returns true only when both
     * host and scheme match StreamersActivity.photoUrl, case-insensitively, so the cookie is
     * never attached to URLs that point at other hosts. A null URL or a null base gives false.
     */
    private static boolean isPhotoHost(String url) {
        // Both values are read from static fields at call time. StreamersActivity.photoUrl is the
        // base for comparison, so a change to it changes which URLs receive the cookie.
        if(url==null || StreamersActivity.photoUrl==null) return false;
        // Example: a target with the same host as photoUrl but the scheme http, checked against an
        // https base, fails the scheme test. An uppercase host that matches the base's lowercase
        // host passes.
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(StreamersActivity.photoUrl);
        // A relative path like "a.php" has no host after parsing, so it fails here. Callers
        // therefore prefix StreamersActivity.photoUrl before checking.
        return target.getHost()!=null
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getScheme()!=null
                && target.getScheme().equalsIgnoreCase(base.getScheme());
    }

    /**
     * Reports the size of whatever list items refers to now. After setItems it is the new list's
     * size.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Stores the flag for later binds only. Call it before the rows are bound, or refresh them
     * afterwards, for it to reach cards already on screen.
     */
    public void setAvatarClickDisabled(boolean avatarClickDisabled) {
        this.avatarClickDisabled = avatarClickDisabled;
    }

    /**
     * Replaces the list reference without copying it and rebinds every row through
     * notifyDataSetChanged, which does not say which items changed. The favorite handler calls it
     * with the same list only to force that rebind.
     */
    public void setItems(List items) {
        this.items=items;
        notifyDataSetChanged();
    }

    /**
     * Caches a card's child views once per inflated card, so a bind does not have to call
     * findViewById. The lookups use ids from card_post; an id missing from that layout leaves its
     * field null, and the first bind that uses the field throws NullPointerException.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout cardLayout;
        public CircleImageView avatar;
        public ImageView profileButton;
        public ImageView likeButton;
        public TextView content;
        public TextView nick;
        public TextView date;
        public TextView likeCount;
        public TextView favoriteCount;
        public ImageView favoriteButton;
        public LinearLayout firstRow;
        public LinearLayout secondRow;

        public PostViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.post_content);
            favoriteButton = itemView.findViewById(R.id.post_favorite_button);
            avatar = itemView.findViewById(R.id.post_avatar);
            nick = itemView.findViewById(R.id.post_nick);
            date = itemView.findViewById(R.id.post_date);
            likeCount = itemView.findViewById(R.id.like_count);
            likeButton=itemView.findViewById(R.id.like_button);
            cardLayout = itemView.findViewById(R.id.card_post);
            // firstRow and secondRow are the two LinearLayouts the photo grid is built into.
            // onBindViewHolder clears them and refills them on every bind.
            firstRow = itemView.findViewById(R.id.card_post_ll_first_row);
            secondRow = itemView.findViewById(R.id.card_post_ll_second_row);
            profileButton=itemView.findViewById(R.id.chat_streamer_button);
            favoriteCount=itemView.findViewById(R.id.post_favorite_count);
        }
    }
}
