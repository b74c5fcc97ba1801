/*
 * Stand-in for the image picker library's activity: it lists the image files in the device's
 * picture folders, lets the user tick up to the configured limit and returns the ticked files as
 * URIs under EXTRA_IMAGE_URIS, each URI's text being the file's path as the app reads it.
 */
package nl.changer.polypicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists only image files found by walking the Pictures and DCIM folders and offers no camera
 * capture, unlike the library's picker, which can also take a photo with the camera.
 */
public class ImagePickerActivity extends Activity {
    public static final String EXTRA_IMAGE_URIS = "nl.changer.changer.nl.polypicker.extra.selected_image_uris";
    private static Config config = new Config.Builder().build();
    private final List<File> files = new ArrayList<>();
    private ListView list;

    public static void setConfig(Config config) {
        ImagePickerActivity.config = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String folder : new String[] {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}) {
            collect(Environment.getExternalStoragePublicDirectory(folder));
        }
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list.getCheckedItemCount() > config.selectionLimit) {
                    list.setItemChecked(position, false);
                    Toast.makeText(ImagePickerActivity.this, "At most " + config.selectionLimit + " images",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Parcelable> uris = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < files.size(); i++) {
                    if (checked.get(i)) {
                        uris.add(Uri.parse(files.get(i).getPath()));
                    }
                }
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE_URIS, uris.toArray(new Parcelable[0])));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(list);
        setContentView(layout);
    }

    private void collect(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child);
            } else if (child.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                files.add(child);
            }
        }
    }
}
