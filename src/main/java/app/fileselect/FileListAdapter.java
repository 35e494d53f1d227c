/*
 * Lists one directory at a time as File rows for a file-picking dialog. loadDirectory lists
 * entries through the given FileFilter and sorts them. It puts a '..' entry first except at the
 * root, and retitles the owner dialog once one is set. getView binds a name, a size and an icon to
 * each row; for .png, .jpg and .jpeg files it decodes a thumbnail on a new thread and posts it
 * back to the UI thread. FileSelectionListener calls loadDirectory again when a directory row is
 * chosen, so the same adapter is refilled in place.
 */
package app.fileselect;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;

import fiscal.text.StringUtils;
import device2.DeviceTypeDetector;
import device2.DeviceTypeDetector.DeviceType;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class FileListAdapter extends ArrayAdapter<File> {

    private final Context context;
    private final FileFilter fileFilter;
    /**
     * While null, loadDirectory leaves the dialog title alone, and the constructor's first load
     * always runs that way because the field is set only afterwards.
     */
    private DialogFragment ownerFragment;

    /**
     * Konstruktor obiektu
     *
     * @param context kontekst
     * @param startDir katalog startowy
     * @param fileFilter filtr wyświetlanych plików
     */
    public FileListAdapter(Context context, File startDir, FileFilter fileFilter) {
        super(context, R.layout.rowlayout_dialogsel_imagelist);
        this.context = context;
        this.fileFilter = fileFilter;
        loadDirectory(startDir);
    }

    /**
     * Extensions must be lower-case with their dot, since only the name is lower-cased: IMG.JPEG
     * matches .jpeg.
     */
    private boolean matchesExtension(File file, String... extensions) {
        String fileName = file.getName().toLowerCase();
        for (String ext : extensions) {
            if (fileName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Width becomes exactly size with height in proportion: a 400x200 bitmap at size 100 has
     * aspect 2.0 and becomes 100x50.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int size) {
        float aspect = (float) bitmap.getWidth() / bitmap.getHeight();

        int width, height;
        width = size;
        // A zero-height bitmap would make aspect infinite; a null bitmap must not be passed.
        height = Math.round(width / aspect);
        return Bitmap.    createScaledBitmap(bitmap, width, height, false);
    }

    /**
     * @param fragment ustawia okno dialogu macierzystego
     */
    public void setOwnerFragment(DialogFragment fragment) {
        ownerFragment = fragment;
    }

    /**
     * Ładuje zawartość bieżącego katalogu do adaptera
     *
     * @param currentDir bieżący katalog
     */
    public void loadDirectory(File currentDir) {
        // An IOException from either canonical-path lookup ends the load with nothing reported.
        try {
            if (ownerFragment != null && ownerFragment.getDialog() != null) {
                // Set dialog title to match the path that is being browsed
                Dialog dialog = ownerFragment.getDialog();
                // The canonical path resolves '..', so the path /data/files/.. is titled /data.
                String s = currentDir.getCanonicalPath().toString();
                dialog.setTitle(s.isEmpty() ? "/" : s);
            }

            // listFiles returns null when currentDir is not a directory or cannot be read, and the
            // current rows then stay as they were.
            File[] elements = currentDir.listFiles(fileFilter);
            if (elements != null) {
                // File order compares path strings, so folders and files are mixed in one
                // case-sensitive alphabetical order.
                Arrays.sort(elements);
                clear();
                // The canonical parent is null only at the filesystem root, so '..' is left out
                // there.
                if (currentDir.getCanonicalFile().getParentFile() != null) {
                    // Its path ends in '..', which getView uses to pick the up icon.
                    add(new File(currentDir, ".."));
                }
                for (File file : elements) {
                    add(file);
                }
                notifyDataSetChanged();
            }
        } catch (IOException ex) {
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater
                    = (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rowlayout_dialogsel_imagelist, parent, false);
        }

        TextView fileNameTV = (TextView) convertView.findViewById(R.id.row_dialogsel_tvFileName);
        TextView fileSizeTV = (TextView) convertView.findViewById(R.id.row_dialogsel_tvFileSize);
        TextView imageSizeTV = (TextView) convertView.findViewById(R.id.row_dialogsel_tvImageSize);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.row_dialogsel_img);

        File file = getItem(position);
        final File f = file;
        // Records the File this row now shows; the thumbnail callback compares it by reference
        // before applying its result.
        imageView.setTag(f);
        fileNameTV.setText(file.getName());

        if (file.isFile()) {
            fileSizeTV.setText(StringUtils.formatFileSize(file.length()));
            if (matchesExtension(file, ".png", ".jpg", ".jpeg")) {
                // A new thread decodes each image on every getView; a recycled row ignores a
                // bitmap from an earlier file.
                new Thread(new Runnable() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    public void run() {
                        final Bitmap image = BitmapFactory.decodeFile(f.getPath());
                        if (image == null) {
                            return;
                        }
                        // The result is posted by casting context to an Activity, so image rows
                        // require an Activity context.
                        final Bitmap scaledImage = scaleBitmap(image, 100);

                        ((android.app.Activity)context).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (imageView.getTag() != f) {
                                    return;
                                }
                                imageView.setImageBitmap(scaledImage);
                                imageSizeTV.setVisibility(View.VISIBLE);
                                // Reports the unscaled size: a 1920x1080 image shows 1920x1080 px
                                // while its thumbnail is 100x56.
                                imageSizeTV.setText(String.format("%dx%d px", image.getWidth(), image.getHeight()));
                            }
                        });
                    }
                }).start();
            } else {
                DeviceTypeDetector prof = TAppAndroPos.getInstance().getDeviceProfile();
                // Next-family devices get the k17 icon, the other listed device types the _128
                // icon, and all remaining devices the su1 icon; the up and folder icons below use
                // the same three-way choice.
                imageView.setImageResource(prof.isNextFamily() || prof.getDeviceType().isOneOf(DeviceType.NexGo, DeviceType.K2Pay, DeviceType.SunmiPortrait, DeviceType.Pax, DeviceType.AldelinSDF64) ? prof.isNextFamily() ? R.drawable.k17_icon_file : R.drawable.icon_file_128 : R.drawable.su1_icon_file);
                imageSizeTV.setVisibility(View.GONE);
            }
        } else {
            fileSizeTV.setText("");
            imageSizeTV.setVisibility(View.GONE);
            if (file.getPath().endsWith("..")) {
                DeviceTypeDetector prof = TAppAndroPos.getInstance().getDeviceProfile();
                imageView.setImageResource(prof.isNextFamily() || prof.getDeviceType().isOneOf(DeviceType.NexGo, DeviceType.K2Pay, DeviceType.SunmiPortrait, DeviceType.Pax, DeviceType.AldelinSDF64) ? prof.isNextFamily() ? R.drawable.k17_icon_up : R.drawable.icon_up_128 : R.drawable.su1_icon_up);
            } else {
                DeviceTypeDetector prof = TAppAndroPos.getInstance().getDeviceProfile();
                imageView.setImageResource(prof.isNextFamily() || prof.getDeviceType().isOneOf(DeviceType.NexGo, DeviceType.K2Pay, DeviceType.SunmiPortrait, DeviceType.Pax, DeviceType.AldelinSDF64) ? prof.isNextFamily() ? R.drawable.k17_icon_folder : R.drawable.icon_folder_128 : R.drawable.su1_icon_folder);
            }
        }

        return convertView;
    }
}
