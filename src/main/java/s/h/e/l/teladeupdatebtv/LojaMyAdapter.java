/*
 * RecyclerView adapter that shows each update entry in a loja_item row with its description and a
 * download button. onCreateViewHolder inflates the row, and the ViewHolder finds its text and
 * button by tag. onBindViewHolder wires the button to show a progress dialog and start one
 * download attempt through DownloadHelper. The list is held by reference, so changes to it appear
 * only after the adapter is notified.
 */
package s.h.e.l.teladeupdatebtv;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

    public class LojaMyAdapter extends RecyclerView.Adapter<LojaMyAdapter.ViewHolder>{

        private Context context;

        private List<LojaMainItem> list;



        public LojaMyAdapter(Context context, List<LojaMainItem> list) {
            this.context = context;
            this.list = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull  ViewGroup parent, int viewType) {
            View viewLojaItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.loja_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(viewLojaItem);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull LojaMyAdapter.ViewHolder holder, int position) {
            LojaMainItem item = list.get(position);
            holder.textView.setText(item.getDescricao());

            String downloadUrl = item.getDownloadUrl();

            // A new listener is set on every bind. It replaces the listener from the row's
            // previous position when the holder is recycled.
            holder.botao.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setTitle("Download do aplicativo");
                            builder.setMessage("Baixando aplicativo aguarde");
                            builder.setCancelable(true);

                            // A default ProgressBar is an indeterminate spinner, so the progress
                            // and max set here do not show as a filled bar.
                            ProgressBar progressBar = new ProgressBar(v.getContext());
                            progressBar.setProgress(1);
                            progressBar.setMax(100);

                            builder.setView(progressBar);

                            final AlertDialog dialog = builder.show();
                            DownloadHelper downloadHelper = new DownloadHelper(context);
                            // Passes the adapter's context rather than the view's and allows a
                            // single attempt, so a failed download leaves the dialog up until the
                            // user cancels it.
                            downloadHelper.iniciarDownloadApk(context,downloadUrl, dialog, 1);
                        }
                    });

        }



        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Tags "1" and "2" must exist in the row layout, or these fields stay null and binding
         * throws.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{// linkar com o layout loja_item.xml
            TextView textView;
            ImageButton botao;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewWithTag("1");
                botao = itemView.findViewWithTag("2");

            }
        }
    }
