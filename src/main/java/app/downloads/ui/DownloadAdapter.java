/*
 * Binds download items to rows that show title, state, progress and speed, and wires each row's
 * pause and stop controls to the shared M3U8Downloader. On every bind, the item's state code picks
 * the status text, the pause button's label and visibility, and whether the progress bar is
 * indeterminate. Then fresh PauseResumeListener and DeleteTaskListener instances are attached,
 * each holding this item, its url as task id, and this adapter.
 */
package app.downloads.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.DownloadItem;

import com.cyvazo.zeusdownloader.R;
import com.cyvazo.zeusdownloader.tools.downloader.M3U8Downloader;

import java.util.ArrayList;

public class DownloadAdapter extends RecyclerView.Adapter {
    /**
     * Passed to both click listeners, which cast it to MainActivity, so it must be one whenever
     * those buttons are used.
     */
    public Context context;
    /**
     * Backing list read by position on each bind; its size is the row count.
     */
    public ArrayList<DownloadItem> items;
    public DownloadAdapter(ArrayList<DownloadItem> downloadItems, Context context){
        this.items = downloadItems;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.descarga_raw, viewGroup, false);
        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DownloadViewHolder holder = (DownloadViewHolder) viewHolder;
        DownloadItem   task    = this.items.get(i);
        // The item's url doubles as the downloader's task id, both for the speed lookup and for
        // the listeners.
        String taskId = task.url;
        M3U8Downloader downloader = M3U8Downloader.getInstance();
        // Progress is scaled by 100: a value of 0.4567 shows as "45.7 %" and sets the bar to 45,
        // since the int cast truncates.
        float    progress = task.getProgress() * 100;
        holder.titleView.setText(task.title);
        holder.progressView.setText(String.format("%.1f ", Float.valueOf(progress)) + "%");
        holder.progressBar.setProgress((int) progress);
        // Only the downloader's current task gets a fresh speed; other rows keep their speed text
        // unless states 5, 7 or 8 below clear it.
        if (downloader.isRunning() && downloader.isCurrentTask(taskId)) {
            holder.speedView.setText(downloader.getTask(taskId).getFormatSpeed());
        }
        int state = task.state;
        // A recycled row may come from state 7 or 8
        holder.stopButton.setVisibility(View.VISIBLE);
        holder.progressBar.setIndeterminate(false);
        // Pending rows show no pause button, while the stop button stays available.
        if (state == -1) {
            holder.statusView.setText("Pendiente");
            holder.pauseButton.setVisibility(View.GONE);
        } else if (state == 1) {
            holder.pauseButton.setVisibility(View.VISIBLE);
            holder.statusView.setText("Preparando");
            holder.pauseButton.setText("Pausar");
        } else if (state == 2) {
            holder.statusView.setText("Descargando");
            holder.pauseButton.setText("Pausar");
            holder.pauseButton.setVisibility(View.VISIBLE);
        } else if (state == 4) {
            // Error offers a retry through the same pause button, which PauseResumeListener
            // restarts right away for state 4.
            holder.statusView.setText("Error");
            holder.pauseButton.setText("Reintentar");
            holder.pauseButton.setVisibility(View.VISIBLE);
        } else if (state == 5) {
            // Paused clears the speed text, and Reanudar makes PauseResumeListener resume the task
            // or queue it.
            holder.statusView.setText("Pausado");
            holder.pauseButton.setText("Reanudar");
            holder.speedView.setText("");
            holder.pauseButton.setVisibility(View.VISIBLE);
        } else if (state == 6) {
            holder.statusView.setText("No hay espacio");
            holder.pauseButton.setVisibility(View.GONE);
        } else if (state == 7) {
            holder.statusView.setText("Processing");
            holder.pauseButton.setVisibility(View.GONE);
            holder.stopButton.setVisibility(View.GONE);
            holder.speedView.setText("");
            // Only states 7 and 8 set the bar to indeterminate and hide the stop button; the other
            // states get them back above.
            holder.progressBar.setIndeterminate(true);
        } else if (state == 8) {
            holder.statusView.setText("Transcoding");
            holder.pauseButton.setVisibility(View.GONE);
            holder.stopButton.setVisibility(View.GONE);
            holder.speedView.setText("");
            holder.progressBar.setIndeterminate(true);
        } else {
            // Any other code, such as 0 or 3, lands here and hides the pause button.
            holder.statusView.setText("Uknown");
            holder.pauseButton.setVisibility(View.GONE);
        }

        // New listeners are made on every bind, so a recycled holder never keeps the previous
        // item's task.
        holder.pauseButton.setOnClickListener(new PauseResumeListener(this, task, downloader, taskId));
        holder.stopButton.setOnClickListener(new DeleteTaskListener(this, downloader, taskId, task));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so each bind only sets values.
     */
    public class DownloadViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView statusView;
        public TextView progressView;
        public TextView speedView;
        public ProgressBar progressBar;
        public TextView pauseButton;
        public TextView stopButton;
        public DownloadViewHolder(View itemView) {
            super(itemView);
            this.titleView =(TextView) itemView.findViewById(R.id.tv_titulo);
            this.statusView =(TextView) itemView.findViewById(R.id.tv_status);
            this.progressView =(TextView) itemView.findViewById(R.id.tv_progress);
            this.speedView =(TextView) itemView.findViewById(R.id.tv_speed);
            this.progressBar =(ProgressBar) itemView.findViewById(R.id.progressBar2);
            CheckBox   selected = itemView.findViewById(R.id.checkBox);
            pauseButton =(TextView) itemView.findViewById(R.id.tv_pause);
            stopButton =(TextView) itemView.findViewById(R.id.tv_stop);
            CardView card = (CardView) itemView.findViewById(R.id.cv_download);
        }
    }
}
