/*
 * Shows the help of one measurement: its name, its help text and a list of help pictures with
 * their descriptions. Both public start methods turn the measurement's pictures into two parallel
 * lists, one of file paths and one of descriptions, skipping pictures with no file. All routes end
 * in the last private start, which puts these lists into the intent with the name and help text.
 * onCreate reads the extras back, sets the title and header, and hands both lists to
 * PictureAdapter, which pairs them by position.
 */
package com.belvania.fieldtrials.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture;
import app.media.FileManager;
import app.models.BrameTorModel;
import app.models.BrameTorPictureModel;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The help of one measurement of the form: its name, its help text and its help pictures with
 * their descriptions. The measurement form opens it from a measurement's info button.
 */
public class MMHelpActivity extends BaseActivity {

    /**
     * Keys shared by the last start and onCreate. The two list extras are parallel: the
     * description at index i belongs to the file at index i.
     */
    private static final String EXTRA_NAME = "mm_name";
    private static final String EXTRA_HELP_TEXT = "mm_help_text";
    private static final String EXTRA_PICTURE_FILES = "mm_picture_files";
    private static final String EXTRA_PICTURE_DESCRIPTIONS = "mm_picture_descriptions";

    /** Opens the help of the measurement, with the pictures loaded with it. */
    public static void start(Context context, BrameTor measurement) {
        // Uses the BrameTor's own pictures, which the overload below asks for their output files.
        start(context, measurement.name, measurement.helpText, measurement.getPictures());
    }

    /**
     * Opens the help of a measurement of the measurement form (app.photos.MeasurementFragment),
     * with the help pictures the form loaded for it (BrameTorPictureModel entries).
     */
    public static void start(Context context, BrameTorModel measurement, List<?> pictures) {
        // Both lists grow in the same step below, so they always have the same length.
        ArrayList<String> files = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();
        if (pictures != null) {
            for (Object entry : pictures) {
                // The pictures list is untyped, so any entry that is not a BrameTorPictureModel is
                // skipped rather than failing the cast.
                if (!(entry instanceof BrameTorPictureModel)) {
                    continue;
                }
                BrameTorPictureModel picture = (BrameTorPictureModel) entry;
                // As BrameTorPicture.getOutputFile: without a name or a URL there is no file.
                if (!TextUtils.isEmpty(picture.getFilename()) && !TextUtils.isEmpty(picture.getFileUrl())) {
                    // The path comes from the filename through FileManager. A null description is
                    // still added, which keeps the index pairing with its file.
                    files.add(FileManager.getInstance().pictureFile(picture.getFilename()).getPath());
                    descriptions.add(picture.getDescription());
                }
            }
        }
        start(context, measurement.getName(), measurement.getHelpText(), files, descriptions);
    }

    /**
     * Handles the database model's pictures. getOutputFile decides whether a picture has a file,
     * much as the filename-and-URL check does above.
     */
    private static void start(Context context, String name, String helpText, List<BrameTorPicture> pictures) {
        ArrayList<String> files = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();
        if (pictures != null) {
            for (BrameTorPicture picture : pictures) {
                File file = picture.getOutputFile();
                // A picture without a file has nothing to show.
                if (file != null) {
                    files.add(file.getPath());
                    descriptions.add(picture.description);
                }
            }
        }
        start(context, name, helpText, files, descriptions);
    }

    /**
     * Every start overload ends here. The lists are ArrayLists because putStringArrayListExtra
     * accepts only that type.
     */
    private static void start(Context context, String name, String helpText, ArrayList<String> files, ArrayList<String> descriptions) {
        Intent intent = new Intent(context, MMHelpActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_HELP_TEXT, helpText);
        intent.putStringArrayListExtra(EXTRA_PICTURE_FILES, files);
        intent.putStringArrayListExtra(EXTRA_PICTURE_DESCRIPTIONS, descriptions);
        context.startActivity(intent);
    }

    @Override
    protected void configure(@NonNull ActivityConfig config) {
        config.layoutId = R.layout.activity_mm_help;
        config.displayHomeAsUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String name = intent.getStringExtra(EXTRA_NAME);
        setTitle(name);
        ((TextView) findViewById(R.id.title_help)).setText(name);
        String helpText = intent.getStringExtra(EXTRA_HELP_TEXT);
        TextView footer = findViewById(R.id.footer_text);
        footer.setText(helpText);
        // Null or empty help text hides the footer, so no blank area is left under the pictures.
        footer.setVisibility(TextUtils.isEmpty(helpText) ? View.GONE : View.VISIBLE);

        RecyclerView pictures = findViewById(R.id.recycler_view_help);
        pictures.setLayoutManager(new LinearLayoutManager(this));
        // The lists come straight from the intent, so either may be null; the adapter handles
        // that.
        pictures.setAdapter(new PictureAdapter(
                intent.getStringArrayListExtra(EXTRA_PICTURE_FILES),
                intent.getStringArrayListExtra(EXTRA_PICTURE_DESCRIPTIONS)));
    }

    private static class PictureHolder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView text;

        PictureHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.picture);
            text = view.findViewById(R.id.text);
        }
    }

    private static class PictureAdapter extends RecyclerView.Adapter<PictureHolder> {
        private final ArrayList<String> files;
        private final ArrayList<String> descriptions;

        PictureAdapter(ArrayList<String> files, ArrayList<String> descriptions) {
            // Null lists become empty ones, so getItemCount and onBindViewHolder need no null
            // checks.
            this.files = files != null ? files : new ArrayList<>();
            this.descriptions = descriptions != null ? descriptions : new ArrayList<>();
        }

        @NonNull
        @Override
        public PictureHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PictureHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_observation_help_picture, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PictureHolder holder, int position) {
            // If there are fewer descriptions than files, the extra rows show no text instead of
            // throwing. For example, with 3 files and 2 descriptions, position 2 gets null and its
            // text view is hidden.
            String description = position < descriptions.size() ? descriptions.get(position) : null;
            holder.text.setText(description);
            holder.text.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            // Glide loads the local file into the view. Binding a recycled holder replaces the
            // load it had for its earlier position.
            Glide.with(holder.picture).load(new File(files.get(position))).into(holder.picture);
        }

        @Override
        public int getItemCount() {
            // The row count follows the files alone; descriptions only annotate them.
            return files.size();
        }
    }
}
