package com.pribeLia.camfie;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Adapter for recycler view
 */
public class ScanFileAdapter extends RecyclerView.Adapter<ScanFileAdapter.FileViewHolder> {



    Context context;
    File[] files;
    RecyclerView recyclerView;
    /**
     * Shared across binds. getFileUri and getImgofPdf write it during a bind and the label reads
     * it afterwards, so it only holds the name of the file bound most recently.
     */
    String  fileName;

    /**
     * The array is used as given. Every bind position and click handler indexes into it, so it
     * must not be null.
     */
    public ScanFileAdapter(Context context, RecyclerView recyclerView , File[] files)
    {

        this.context=context;
        this.files=files;
        this.recyclerView=recyclerView;
    }

    /**
     * This Class holds view of recycler view
     */
    public class FileViewHolder extends RecyclerView.ViewHolder  {

        ImageView thumbnail , fileTypeIcon, menuButton;
        TextView nameText ;
        LinearLayout textBackground;

        public FileViewHolder(View itemView) {


            super(itemView);
            thumbnail = (ImageView)itemView.findViewById(R.id.fileImageView);
            fileTypeIcon = (ImageView)itemView.findViewById(R.id.file_type);
            menuButton=(ImageView)itemView.findViewById(R.id.fileMenu);
            nameText=(TextView)itemView.findViewById(R.id.file_name);
            textBackground=(LinearLayout)itemView.findViewById(R.id.textBg);

        }
    }

    /**
     * This method returns the file uri of selected file from recycler view
     * @param file selected file
     * @return uri of file
     */
    private Uri getFileUri(File file)
    {
        Uri returnUri;
        returnUri=Uri.fromFile(file);
        // Side effect: the full, unshortened name becomes the label for image files.
        fileName=file.getName();
        return  returnUri;
    }

    /**
     * This method renders the first page of the pdf as a thumbnail
     * @param pdfFile selected pdf file
     * @return first page in bitmap form
     * @throws IOException
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Bitmap getImgofPdf(File pdfFile) throws IOException {
        // Always the first page. openPage needs the document to have at least one page.
        int pageNumber=0;
        ParcelFileDescriptor fileDescriptor =
                ParcelFileDescriptor.open(pdfFile,
                        ParcelFileDescriptor.MODE_READ_ONLY);
        // Use this PdfRenderer to render the PDF.
        PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);

        pdfRenderer.getPageCount();
        // A renderer allows only one open page at a time, so the page is closed before the
        // renderer, and the renderer before its descriptor.
        PdfRenderer.Page page = pdfRenderer.openPage(pageNumber);
        // Shorten the name shown in the recycler view for long file names

        if (pdfFile.getName().length() <= 14) {
            // Names of up to 14 characters are shown whole. Longer ones keep their first 10
            // characters plus a suffix string, so a 19-character name becomes 10 characters
            // followed by the pdf_cutter text.
            fileName = pdfFile.getName();
        } else if (pdfFile.getName().endsWith(context.getString(R.string.pdf_format))) {
            fileName = pdfFile.getName().substring(0, 10) + context.getString(R.string.pdf_cutter);
        } else {
            // Any other long name gets the png_cutter suffix instead.
            fileName = pdfFile.getName().substring(0, 10) + context.getString(R.string.png_cutter);
        }

        // Create a new bitmap and render the page contents into it.
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);

        // pass null as the clip and transform to render the whole page for display.
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // Close the page when finished using it.
        page.close();
        // Close the renderer after use.
        pdfRenderer.close();
        // Close the file descriptor after use.
        fileDescriptor.close();

        // The bitmap matches the page size in points at 4 bytes per pixel. A 612 x 792 page takes
        // 1,938,816 bytes, and a new one is rendered on every bind.
        return bitmap;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

     // attachToRoot is false because the RecyclerView attaches item views itself.
     View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.scan_file_layout,parent, false);
     FileViewHolder viewHolder = new FileViewHolder(itemView);
        return viewHolder;
 }

    @Override
    public int getItemCount() {
        // An empty array shows no items.
        return files.length;

    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, final int position) {
        // The theme is the one chosen in the settings, as each screen reads it.
        String currentTheme = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.theme_key), context.getString(R.string.app_theme));

        //if the files in the folder is one then centers it
        if (files.length==1)
        {
            // Runs on every bind while exactly one file is listed. The parent is taken to be a
            // FrameLayout, and 130 is in pixels, not dp.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(recyclerView.getLayoutParams());
            params.gravity= Gravity.CENTER_HORIZONTAL;
            params.topMargin=130;
            recyclerView.setLayoutParams(params);
        }

        //set the text according to the files name like if file name is less than 15 character then show all otherwise hide some  character
        if (files[position].getName().endsWith(context.getString(R.string.pdf_format)))
        {
           //set the name with color according to theme
            if (currentTheme.equals(context.getString(R.string.app_theme)))
                holder.textBackground.setBackgroundColor(context.getResources().getColor(R.color.blue));


           else if (currentTheme.equals(context.getString(R.string.app_theme_second)))
                holder.textBackground.setBackgroundColor(context.getResources().getColor(R.color.orange));

           else if (currentTheme.equals(context.getString(R.string.app_theme_bw)))
                holder.textBackground.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));

            holder.fileTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf));
            try {
                //pdf thumbnails need api 21 or higher
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Besides the bitmap, this sets fileName to the shortened name that the label
                    // uses below.
                    holder.thumbnail.setImageBitmap(getImgofPdf(files[position]));
                }
                //else hide the file card
                else DocScannerActivity.fileCard.setVisibility(View.INVISIBLE);

            } catch (IOException e) {
                // If the file cannot be opened, the row shows its full name and no thumbnail,
                // and the error is printed.
                e.printStackTrace();
                fileName = files[position].getName();
                holder.thumbnail.setImageBitmap(null);
            }

        }
        else
        {
            // If the theme matches none of the three strings, the background color is left as it
            // was.
            if (currentTheme.equals(context.getString(R.string.app_theme)))
            holder.textBackground.setBackgroundColor(context.getResources().getColor(R.color.blue));

            else if (currentTheme.equals(context.getString(R.string.app_theme_second)))
            holder.textBackground.setBackgroundColor(context.getResources().getColor(R.color.orange));

            else if (currentTheme.equals(context.getString(R.string.app_theme_bw)))
            holder.textBackground.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));


            holder.fileTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.png_ic));
            // getFileUri also sets fileName to the full name here.
            holder.thumbnail.setImageURI(getFileUri(files[position]));

        }
        // Reads the name left by the thumbnail step above, so that step must run first.
        holder.nameText.setText(fileName);


        //on clicking the menu button show this dialog ,there user can view, delete or share the file
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new dialog is built on each tap of the menu button.
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.edit_dialog);


                /*on select view button the file will open in associated app, if no pdf app is found show user a message.
                 */

                dialog.findViewById(R.id.viewEdit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position was captured at bind time and indexes this adapter's own files
                        // array.
                        if (files[position].getName().endsWith(context.getString(R.string.pdf_format))) {
                            Intent target = new Intent(Intent.ACTION_VIEW);
                            target.setDataAndType(Uri.fromFile(files[position]), context.getString(R.string.pdf_type));
                            // The viewer is not kept on the back stack once the user leaves it.
                            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                            Intent intent = Intent.createChooser(target, context.getString(R.string.open) + files[position].getName() + context.getString(R.string.with));
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, R.string.noapp_for_pdf, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Intent scanView = new Intent(Intent.ACTION_VIEW);
                            // Images are passed as the intent's data, with the image type.
                            scanView.setDataAndType(getFileUri(files[position]), context.getString(R.string.image_type));
                            scanView.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                            context.startActivity(Intent.createChooser(scanView, context.getString(R.string.view) + files[position].getName() + context.getString(R.string.with)));
                        }


                        dialog.dismiss();

                    }
                });
                /* on clicking delete we can delete the file
                 */
                dialog.findViewById(R.id.deleteFile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The delete result is ignored, and the list is rebuilt from disk either
                        // way.
                        files[position].delete();
                        //refresh the recycler view
                        String directoryName = Environment.getExternalStorageDirectory() + context.getString(R.string.scanned_docs_path);
                        File scannedFolder = new File(directoryName);

                        // The list is rebuilt after every delete, so it empties with the folder.
                        File[] allFiles = scannedFolder.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String s) {
                                return (s.endsWith(context.getString(R.string.pdf_format)) || s.endsWith(context.getString(R.string.png_format)));
                            }
                        });


                        // The new adapter replaces this one, so positions captured by this
                        // adapter's listeners stop being used.
                        recyclerView.setAdapter(new ScanFileAdapter(context, recyclerView, allFiles));
                        // A span count of 1 with horizontal orientation lays the files out in
                        // a single row.
                        recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
                        dialog.dismiss();
                    }
                });
                /* on clicking share we can share the file with any app
                 */
                dialog.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.setType(context.getString(files[position].getName().endsWith(context.getString(R.string.pdf_format))
                                ? R.string.pdf_type : R.string.image_type));
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files[position]));
                        // Lets the receiving app read the shared URI.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        context.startActivity(Intent.createChooser(share, context.getString(R.string.share) + files[position].getName()));
                        dialog.dismiss();

                    }
                });

                dialog.show();
            }


        });

    }


}
