/*
 * Lets the user write, replace or delete a study note for one Bible verse, as a text note or as a
 * caption with a camera or gallery picture. onCreate either loads an existing note by usid from
 * Global.bb or reads the verse from a "bls" extra, then wires the buttons. The mode field links
 * them: the camera and photo buttons set it and start a picker, onActivityResult puts the returned
 * picture into imgNote, and Save reads mode and imgNote to choose the text or the image store
 * call.
 */
package tw.alrodor.mikelee.drbible.content;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import tw.alrodor.mikelee.common.MLTouchImageView;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;

public class ContentNoteEditorDialog extends AppCompatActivity{
    EditText tvText;
    MLTouchImageView imgNote;

    int mode = 0;       //  0:text,1:camera,2:photo.
    String noteBLS;

    /**
     * usid above 0 means an existing note is being edited; -1 means a new note, and the Delete
     * button is then disabled.
     */
    public int bid = -1;
    public int usid = -1;

    /**
     * bls is built as book:chapter:verse, the key that GetBCVName uses for the title.
     */
    String bls = "",bsn = "",book = "";
    int chap = -1;
    String verse = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Dialog);
        // Window features must be requested before setContentView adds the content, so this order
        // is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_noteeditor);
        // Keeps a tap outside the dialog from closing it and discarding unsaved text.
        setFinishOnTouchOutside(false);

        imgNote = (MLTouchImageView)findViewById(R.id.imgNote);imgNote.setVisibility(View.GONE);
        tvText = (EditText)findViewById(R.id.etNote);
        Button btnDelete = (Button)findViewById(R.id.buttondelete);

        Intent intent = getIntent();
        bid = intent.getIntExtra("bid",-1);

        usid = intent.getIntExtra("usid",-1);
        if (usid > 0){
            ArrayList<String[]> res = Global.bb.GetUserStudyData(usid);
            if (res.size() > 0) {
                String[] row = res.get(0);

                // Column order used here: 4 bsn, 5 book, 6 chapter, 7 verse, 8 mode, 9 text. An
                // empty mode column keeps the text-only default of 0.
                tvText.setText(row[9]);
                bsn = row[4];
                book = row[5];
                chap = Integer.parseInt(row[6]);
                verse = row[7];

                // For example, book "Joh", chapter 3 and verse "16" give "Joh:3:16".
                bls = book + ":" + chap + ":" + verse;

                if (row[8].length() > 0){
                    mode = Integer.parseInt(row[8]);
                }
                imgNote.setVisibility(mode==0?View.GONE:View.VISIBLE);

                if (mode > 0){
                    // Index 2 of the image row is used as a file path; if that file is missing,
                    // imgNote stays empty, and a later Save in picture mode stops before writing
                    // anything.
                    row = Global.bb.GetUserStudyImageData(usid);
                    File f = new File(row[2]);
                    if (f.exists()){
                        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                        imgNote.setImageBitmap(bmp);
                    }

                }
            }

        }else{
            btnDelete.setEnabled(false);

            // Expected form is "book:chapter:verse#bsn"; for "Joh:3:16#s" this yields bls
            // "Joh:3:16", bsn "s", book "Joh", chap 3 and verse "16".
            noteBLS = intent.getStringExtra("bls");
            if (noteBLS != null){
                String[] blss = noteBLS.split("#");
                bsn = blss[1];
                bls = blss[0];
                String[] p = bls.split(":");
                book = p[0];
                chap = Integer.parseInt(p[1]);
                verse = p[2];
            }
        }

        // Without a bid extra, the bible id is looked up from bsn, which is still empty if no
        // "bls" extra was given.
        if (bid == -1) {bid = Global.bb.GetBibleID(bsn);}

        // A failed title lookup is only reported; the dialog stays open and can still save.
        try {
            setTitle(Global.bb.GetBCVName(bid,bls));
        }catch (Exception ex){
            Global.ReportException(ex.getMessage() +", ContentNoteEditorDialog:onCreate > bid=" + bid+",bls="+bls);
        }

        Button btnSave = (Button)findViewById(R.id.buttonsave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = tvText.getText().toString();


                // An existing note is deleted before it is saved again, so an edit replaces the
                // old row instead of adding a second one; with no picture to save it is kept.
                if (usid > 0 && (mode == 0 || imgNote.getDrawable() != null)){
                    Global.bb.DeleteUserStudyData(usid);
                }

                // With a picture mode but no picture, Save returns without finishing, so the
                // dialog stays open and nothing is written.
                if (mode != 0){
                    if (imgNote.getDrawable() == null) return;
                    Bitmap bmp = ((BitmapDrawable)imgNote.getDrawable()).getBitmap();
                    // The mode is stored as a string, which onCreate parses back when the note is
                    // reopened.
                    Global.bb.SaveUserStudyDataImage(2, bsn, book, chap, verse, mode+"", content, bmp);
                }else{
                    Global.bb.SetUserStudyData(2, bsn, book, chap, verse, mode+"", content);
                }

                finish();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reached only for existing notes, since the button is disabled when usid is not
                // positive.
                Global.bb.DeleteUserStudyData(usid);
                finish();
            }
        });

        Button btnText = (Button)findViewById(R.id.buttontext);
        btnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture is hidden but stays in imgNote; mode 0 alone makes Save ignore it.
                imgNote.setVisibility(View.GONE);
                mode = 0;
            }
        });

        Button btnCamera = (Button)findViewById(R.id.buttoncamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgNote.setVisibility(View.VISIBLE);
                // mode is set before the camera returns; if the user cancels, onActivityResult
                // exits early and imgNote keeps its previous content, possibly none.
                mode = 1;

                startCameraIntent();
            }
        });

        Button btnPhoto = (Button)findViewById(R.id.buttonphoto);
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgNote.setVisibility(View.VISIBLE);
                mode = 2;

                startPickPhotoIntent();
            }
        });
    }

    /**
     * These codes let onActivityResult tell the camera result from the gallery result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_IMAGE_PHOTO = 2;
    private void startCameraIntent()
    {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // When no app can take a picture, resolveActivity is null and nothing is started,
            // while mode stays 1.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        }catch (Exception ex){
            Global.ReportException(null,ex);
        }
    }

    private void startPickPhotoIntent()
    {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, REQUEST_IMAGE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) return;

        switch(requestCode)
        {
            case REQUEST_IMAGE_CAPTURE:
                // A capture intent without an output Uri returns only a small thumbnail bitmap in
                // the "data" extra, and that thumbnail is what gets saved.
                Bitmap bmp = (Bitmap) intent.getExtras().get("data");
                imgNote.setImageBitmap(bmp);
                break;
            case REQUEST_IMAGE_PHOTO:
                Uri imageUri = intent.getData();
                // The gallery returns a content Uri, which the view loads directly.
                imgNote.setImageURI(imageUri);
                break;
        }
    }
}
