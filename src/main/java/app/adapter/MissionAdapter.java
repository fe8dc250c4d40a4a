/*
 * Shows a list of Mission objects in a RecyclerView, one item_mission row each. onCreateViewHolder
 * inflates the row, and MissionViewHolder looks up its widgets once. onBindViewHolder hands each
 * holder to bindMission, which fills the progress circle, title, points, date range and action
 * button from the mission. Taps call back into a MissionActivity that must be supplied through
 * setActivity before any row is tapped.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.Mission;
import com.quareno.yesliveclient.fragments.MissionActivity;
import com.quareno.yesliveclient.utils.CircleDisplay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MissionAdapter extends RecyclerView.Adapter {
    /**
     * Raw list whose entries are cast to Mission in bindMission; setMissions replaces it
     * wholesale.
     */
    private List missions;
    private Context context;
    /**
     * Set only through setActivity. The click listeners dereference it at tap time, so it must be
     * set before a row is tapped.
     */
    private MissionActivity activity;

    public MissionAdapter(Context context,List missions) {
        this.context=context;
        this.missions=missions;
    }
    public void setMissions(List missions) {
        this.missions = missions;
        // Redraws every row because the whole list was swapped.
        notifyDataSetChanged();
    }

    public class MissionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView pointView;
        public TextView actionButton;
        public CircleDisplay progressCircle;
        public TextView dateView;
        public ImageView contentImage;

        public MissionViewHolder(View view) {
            super(view);
            progressCircle=(CircleDisplay)view.findViewById(R.id.mission_progress);
            titleView = (TextView) view.findViewById(R.id.mission_name);
            actionButton = (TextView) view.findViewById(R.id.mission_button);
            dateView = (TextView) view.findViewById(R.id.mission_date);
            pointView = (TextView)view.findViewById(R.id.mission_point);
            contentImage = (ImageView)view.findViewById(R.id.mission_content);
        }
    }
    /**
     * Every widget, listeners included, is set on each bind, because holders are recycled and
     * would otherwise keep state from another mission.
     */
    public void bindMission(final MissionViewHolder holder, int position){
        final Mission mission = (Mission) missions.get(position);



        holder.progressCircle.setValueWidthPercent(15f);
        holder.progressCircle.setAnimDuration(600);
        holder.progressCircle.setTextSize(12f);
        holder.progressCircle.setColor(Color.parseColor("#ff9800"));
        holder.progressCircle.setDrawText(true);
        holder.progressCircle.setDimAlpha(20);
        holder.progressCircle.setDrawInnerCircle(true);
        holder.progressCircle.setFormatDigits(1);
        holder.progressCircle.setTouchEnabled(false);
        holder.progressCircle.setUnit("%");
        // Count and executed count are numeric strings, and a value that Float.parseFloat rejects
        // throws out of the bind. With exeCount "3" and count "5", the custom text reads "3/5".
        holder.progressCircle.setStepSize(Float.parseFloat(mission.getCount()));
        holder.progressCircle.setCustomText(new String[]{mission.getExeCount()+"/"+mission.getCount(), mission.getExeCount()+"/"+mission.getCount()});
        holder.progressCircle.showValue(Float.parseFloat(mission.getExeCount()), Float.parseFloat(mission.getCount()), true);

        // The content image is hidden on every row, although its tap listener below is still
        // attached.
        holder.contentImage.setVisibility(View.GONE);

        holder.titleView.setText(mission.getTitle());
        holder.pointView.setText(String.format(context.getResources().getString(R.string.point_format),mission.getPoint()));
        // Start and end dates shorter than three characters count as unset. Otherwise both are
        // parsed as yyyy-MM-dd and shown as month/day only.
        if(mission.getDateStart().length() >= 3 && mission.getDateEnd().length() >=3){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date start = sdf.parse(mission.getDateStart());
                Date end = sdf.parse(mission.getDateEnd());
                // getMonth is zero-based, hence the +1.
                int startMonth = start.getMonth()+1;
                int startDay = start.getDate();
                int endMonth = end.getMonth()+1;
                int endDay = end.getDate();
                // Equal month and day give a single date such as "3/7"; otherwise a range such as
                // "3/7~3/9". The year is not compared, so the same day in different years shows as
                // one date.
                if(startMonth == endMonth && startDay==endDay){
                    holder.dateView.setText(String.format(context.getResources().getString(R.string.date_format),startMonth+"/"+startDay));
                }else {
                    holder.dateView.setText(String.format(context.getResources().getString(R.string.date_format),startMonth+"/"+startDay+"~"+endMonth+"/"+endDay));
                }
            }catch (ParseException e){
                // Dates that fail to parse fall back to the raw strings joined with "~".
                holder.dateView.setText(String.format(context.getResources().getString(R.string.date_format),mission.getDateStart()+"~"+mission.getDateEnd()));
            }
        }else {
            holder.dateView.setText(context.getResources().getString(R.string.date_not_set));
        }

        // isOK "1" with isGetPoint "0" means the reward can be claimed, the only clickable state.
        // isOK "1" with any other isGetPoint shows it as already rewarded, and anything else shows
        // it as ongoing. The listener is cleared in the other states so a recycled holder cannot
        // keep a reward listener.
        if(mission.getIsOK().equals("1")){
            if(mission.getIsGetPoint().equals("0")){
                holder.actionButton.setText(context.getResources().getString(R.string.reward));
                holder.actionButton.setClickable(true);
                holder.actionButton.setBackgroundResource(R.drawable.button_round_cornor);
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showReward(mission);
                    }
                });
            }else {
                holder.actionButton.setText(context.getResources().getString(R.string.rewarded));
                holder.actionButton.setClickable(false);
                holder.actionButton.setOnClickListener(null);
                holder.actionButton.setBackgroundResource(R.drawable.button_round_cornor_1);
            }
        }else {
            holder.actionButton.setText(context.getResources().getString(R.string.on_going));
            holder.actionButton.setClickable(false);
            holder.actionButton.setOnClickListener(null);
            holder.actionButton.setBackgroundResource(R.drawable.button_round_cornor_1);
        }

        holder.contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showMessage(mission.getContent());
            }
        });
    }
    @Override
    public MissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_mission,parent,false);
        return new MissionViewHolder(view);

    }

    public void setActivity(MissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only MissionViewHolder instances.
        bindMission((MissionViewHolder)holder,position);
    }

    @Override
    public int getItemCount() {
        return missions.size();
    }
}
