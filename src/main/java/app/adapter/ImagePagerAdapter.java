/*
 * Builds the pages of a ViewPager from two parallel lists: views holds a prebuilt page View per
 * position, and media holds the matching JSONObject, whose "src" is either a plain string or an
 * object with "file" and "ext". instantiateItem picks a display path from the shape and content of
 * src. Mp4 items show a bitmap through Glide and open VideoPlayerActivity on tap, items flagged
 * ext "1" hand a URL to ServerApi.playVideo, and other items only show the image. Relative sources
 * are prefixed with StreamersActivity.photoUrl, and photoUrl attaches the ServerApi.cookie header
 * only for that host. playItem repeats the tap logic so a caller can start playback for a position
 * directly.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import network.ServerApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.github.chrisbanes.photoview.PhotoView;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.fragments.VideoPlayerActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerAdapter extends PagerAdapter {
    /**
     * Prebuilt page Views, one per position. getCount reads only this size, so media must hold at
     * least as many entries or instantiateItem's lookups throw and are logged.
     */
    private List views;
    /**
     * Overwritten by every instantiateItem call, so it refers to the most recently instantiated
     * page, not necessarily the one on screen.
     */
    private PhotoView photoView;
    /**
     * Parallel to views: entry i is cast to JSONObject and describes page i. Click listeners read
     * it again at tap time, so replacing an entry changes what a later tap plays.
     */
    public List media;
    private Context context;
    /**
     * Public and reassigned per instantiated page, but only on the playable paths, so it may still
     * point at the button of an earlier page.
     */
    public ImageView playButton;

    public ImagePagerAdapter(List views,List media,Context context){
        this.views=views;
        this.media=media;
        this.context=context;
    }
    @Override
    public int getCount() {
        // The page count comes from views alone, not from media.
        return views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page View itself as the key, so an identity comparison is
        // enough.
        return view==object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes ViewPager destroy and recreate every page on notifyDataSetChanged,
        // so instantiateItem runs again and rebinds images and listeners after the lists change.
        return POSITION_NONE;
    }
    /**
     * Starts playback for the item at position without a tap, using the same rules as
     * instantiateItem's listeners. Mp4 sources open VideoPlayerActivity, non-mp4 sources flagged
     * ext "1" go to ServerApi.playVideo, and anything else does nothing. Any exception, such as an
     * out-of-range position or an entry that is not a JSONObject, is logged under "gggg".
     */
    public void playItem(int position){
        try {
            // getString on an object value returns its JSON text, so this test also matches an
            // object src whose "file" holds ".mp4", e.g. {"file":"v/a.mp4"}.
            if(((JSONObject)media.get(position)).getString("src").contains(".mp4")){
                try {
                    // throws when "src" is a plain string instead of an object
                    ((JSONObject)media.get(position)).getJSONObject("src");
                    try {
                        // Absolute http/https URLs are used as they are; anything else is prefixed
                        // with StreamersActivity.photoUrl, e.g. "v/a.mp4" becomes
                        // StreamersActivity.photoUrl + "v/a.mp4".
                        String url = ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("https://") || ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("http://")?((JSONObject)media.get(position)).getJSONObject("src").getString("file"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getJSONObject("src").getString("file");
                        // The resolved URL travels to VideoPlayerActivity in the "url" extra.
                        Intent intent = new Intent( context, VideoPlayerActivity.class);
                        intent.putExtra("url",url);
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }catch (JSONException e){
                    try {
                        // Plain string src: the same absolute-or-prefixed rule is applied to the
                        // string itself.
                        String url = ((JSONObject)media.get(position)).getString("src").contains("https://") || ((JSONObject)media.get(position)).getString("src").contains("http://")?((JSONObject)media.get(position)).getString("src"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getString("src");
                        Intent intent = new Intent( context, VideoPlayerActivity.class);
                        intent.putExtra("url",url);
                        context.startActivity(intent);
                    } catch (JSONException ex) {
                        e.printStackTrace();
                    }
                }
            }else {
                try {
                    // throws when "src" is a plain string instead of an object
                    ((JSONObject)media.get(position)).getJSONObject("src");
                    // An object src needs both a file containing ".php" and its own "ext" equal to
                    // "1". If the file has ".php" but the object has no "ext", getString throws
                    // and control drops into the plain-string branch below.
                    if(
                            ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains(".php") && ((JSONObject)media.get(position)).getJSONObject("src").getString("ext").equals("1")
                    ){
                        try {
                            String url = ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("https://") || ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("http://")?((JSONObject)media.get(position)).getJSONObject("src").getString("file"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getJSONObject("src").getString("file");
                            // This path hands the URL to ServerApi.playVideo instead of starting
                            // VideoPlayerActivity.
                            ServerApi.playVideo(context,url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }catch (JSONException e){
                    // For a plain string src, the flag is read from the item's top-level "ext".
                    // The has check first means a missing key just skips playback.
                    if(((JSONObject)media.get(position)).has("ext") &&((JSONObject)media.get(position)).getString("ext").equals("1")){
                        try {
                            // A relative plain string gets the base-URL prefix, as for the photo tap.
                            ServerApi.playVideo(context,((JSONObject)media.get(position)).getString("src").contains("https://") || ((JSONObject)media.get(position)).getString("src").contains("http://")?((JSONObject)media.get(position)).getString("src"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getString("src"));
                        } catch (JSONException ex) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.e("gggg",e.toString());
        }

    }
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The same View instance from views is reused each time the page is created, which is why
        // destroyItem must detach it first.
        View v = (View) views.get(position);
        try{
            // Uses the same mp4 detection as playItem. Both src shapes that pass show the play
            // button and route both the image tap and the button to VideoPlayerActivity.
            if(((JSONObject)media.get(position)).getString("src").contains(".mp4")){
                try {
                    // throws when "src" is a plain string instead of an object
                    ((JSONObject)media.get(position)).getJSONObject("src");
                    photoView = (PhotoView)v.findViewById(R.id.photo_view);
                    String url = ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("https://") || ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("http://")?((JSONObject)media.get(position)).getJSONObject("src").getString("file"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getJSONObject("src").getString("file");
                    // The mp4 URL is loaded as a plain string, so no cookie header is sent, and it
                    // is decoded as a bitmap into the PhotoView.
                    Glide.with(context)
                            .asBitmap()
                            .load(url)
                            .into(photoView);
                    // Listeners capture position and rebuild the URL from media when clicked,
                    // instead of reusing the url computed above.
                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent( ImagePagerAdapter.this.context, VideoPlayerActivity.class);
                                intent.putExtra("url",((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("https://") || ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("http://")?((JSONObject)media.get(position)).getJSONObject("src").getString("file"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getJSONObject("src").getString("file"));
                                ImagePagerAdapter.this.context.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    playButton = (ImageView)v.findViewById(R.id.play_button);
                    // The play button is made visible only on playable paths; other pages keep
                    // whatever visibility the layout gives it.
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                String url = ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("https://") || ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("http://")?((JSONObject)media.get(position)).getJSONObject("src").getString("file"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getJSONObject("src").getString("file");
                                Intent intent = new Intent( ImagePagerAdapter.this.context, VideoPlayerActivity.class);
                                intent.putExtra("url",url);
                                ImagePagerAdapter.this.context.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }catch (JSONException e){
                    // Plain string mp4 src: the display and listeners match the object case, with
                    // the URL built from the string.
                    photoView = (PhotoView)v.findViewById(R.id.photo_view);
                    String url = ((JSONObject)media.get(position)).getString("src").contains("https://") || ((JSONObject)media.get(position)).getString("src").contains("http://")?((JSONObject)media.get(position)).getString("src"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getString("src");
                    Glide.with(context)
                            .asBitmap()
                            .load(url)
                            .into(photoView);
                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent( ImagePagerAdapter.this.context, VideoPlayerActivity.class);
                                intent.putExtra("url",((JSONObject)media.get(position)).getString("src").contains("https://") || ((JSONObject)media.get(position)).getString("src").contains("http://")?((JSONObject)media.get(position)).getString("src"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getString("src"));
                                ImagePagerAdapter.this.context.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    playButton = (ImageView)v.findViewById(R.id.play_button);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent( ImagePagerAdapter.this.context, VideoPlayerActivity.class);
                                intent.putExtra("url",((JSONObject)media.get(position)).getString("src").contains("https://") || ((JSONObject)media.get(position)).getString("src").contains("http://")?((JSONObject)media.get(position)).getString("src"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getString("src"));
                                ImagePagerAdapter.this.context.startActivity(intent);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                container.addView(v);
            }else {
                // For non-mp4 items the image is always loaded. Tap handling and the play button
                // are wired only when the item is flagged ext "1".
                photoView = (PhotoView)v.findViewById(R.id.photo_view);
                // Non-mp4 pages load through GlideUrl so the session cookie can be sent; photoUrl
                // attaches it only for StreamersActivity.photoUrl's host.
                GlideUrl glideUrl = null;
                // getHeaders builds a new map on each call, so ServerApi.cookie is read when Glide
                // asks for headers, not when the page is created.
                Headers lazyHeaders = new Headers() {

                    @Override
                    public Map<String, String> getHeaders(){
                        Map<String, String> headers = new HashMap<>();
                        headers.put("cookie", ServerApi.cookie);
                        return headers;
                    }
                };

                try {
                    // throws when "src" is a plain string instead of an object
                    ((JSONObject)media.get(position)).getJSONObject("src");
                    // Object src with a ".php" file and ext "1": the image loads through photoUrl,
                    // and both the image and the play button hand the URL to ServerApi.playVideo.
                    if(
                            ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains(".php") && ((JSONObject)media.get(position)).getJSONObject("src").getString("ext").equals("1")
                    ){
                        try {
                            glideUrl = photoUrl(((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("http")?((JSONObject)media.get(position)).getJSONObject("src").getString("file"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getJSONObject("src").getString("file"), lazyHeaders);

                        } catch (JSONException e) {
                            glideUrl = null;
                        }
                        // Glide receives the GlideUrl so that photoUrl's header choice applies.
                        // glideUrl is still null if the file lookup threw.
                        Glide.with(context).load(glideUrl).into(photoView);
                        photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    String url = ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("https://") || ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("http://")?((JSONObject)media.get(position)).getJSONObject("src").getString("file"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getJSONObject("src").getString("file");
                                    ServerApi.playVideo(context,url);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        playButton = (ImageView)v.findViewById(R.id.play_button);
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    String url = ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("https://") || ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("http://")?((JSONObject)media.get(position)).getJSONObject("src").getString("file"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getJSONObject("src").getString("file");
                                    ServerApi.playVideo(context,url);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }else {
                        // Any other object src only shows the image, still through photoUrl. A
                        // relative file becomes StreamersActivity.photoUrl plus the file and so
                        // gets the cookie. No tap handler is set and the play button is left as it
                        // is.
                        String url = ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("https://") || ((JSONObject)media.get(position)).getJSONObject("src").getString("file").contains("http://")?((JSONObject)media.get(position)).getJSONObject("src").getString("file"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getJSONObject("src").getString("file");
                        glideUrl = photoUrl(url, lazyHeaders);
                        Glide.with(context).load(glideUrl).into(photoView);
                    }
                }catch (JSONException e){
                    // Plain string src: the ext flag only wires the taps here. The image itself is
                    // loaded below whether or not the flag is set.
                    if(((JSONObject)media.get(position)).has("ext") &&((JSONObject)media.get(position)).getString("ext").equals("1")){
                        photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    String url = ((JSONObject)media.get(position)).getString("src").contains("https://") || ((JSONObject)media.get(position)).getString("src").contains("http://")?((JSONObject)media.get(position)).getString("src"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getString("src");
                                    ServerApi.playVideo(context,url);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        playButton = (ImageView)v.findViewById(R.id.play_button);
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    ServerApi.playVideo(context,((JSONObject)media.get(position)).getString("src").contains("https://") || ((JSONObject)media.get(position)).getString("src").contains("http://")?((JSONObject)media.get(position)).getString("src"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getString("src"));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });
                    }

                    // A src containing "php" loads through photoUrl so the cookie can be attached.
                    // Any other string loads as a plain URL with no headers.
                    if(((JSONObject)media.get(position)).getString("src").contains("php")){
                        try {
                            String url = (((JSONObject)media.get(position)).getString("src").contains("http"))?((JSONObject)media.get(position)).getString("src"):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getString("src");
                            glideUrl = photoUrl(url, lazyHeaders);
                        } catch (JSONException ex) {
                            glideUrl = null;
                        }
                        Glide.with(context).load(glideUrl).into(photoView);
                    }else {
                        try {
                            String url = (((JSONObject)media.get(position)).getString("src").contains("https://") || ((JSONObject)media.get(position)).getString("src").contains("http://"))?(((JSONObject)media.get(position)).getString("src")):StreamersActivity.photoUrl + ((JSONObject)media.get(position)).getString("src");
                            Glide.with(context).load(url).into(photoView);
                        }catch (JSONException ex){}
                    }
                }
                // Added once for every non-mp4 shape, after its image and listeners are set.
                container.addView(v);
            }

        }catch (Exception e){
            Log.e("gggg",e.toString());
        }

        // Returned as the page key that isViewFromObject compares against.
        return v;
    }

    /**
     * Sends the given headers only when the URL's host matches StreamersActivity.photoUrl's
     * host, keeping the session cookie off other hosts.
     */
    private static GlideUrl photoUrl(String url, Headers headers) {
        return isPhotoHost(url) ? new GlideUrl(url, headers) : new GlideUrl(url);
    }

    private static boolean isPhotoHost(String url) {
        // Uri.parse yields no host for a relative string, so such URLs return false and get no
        // headers.
        String host = Uri.parse(url).getHost();
        // String.valueOf turns a null photoUrl into the text "null", which parses with no host.
        // equalsIgnoreCase(null) is false, so nothing matches then.
        String baseHost = Uri.parse(String.valueOf(StreamersActivity.photoUrl)).getHost();
        return host != null && host.equalsIgnoreCase(baseHost);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Detaching lets the same View from views be added again by a later instantiateItem, since
        // a View can have only one parent.
        container.removeView((View) object);
    }
}
