/*
 * Binds a list of patient records to rows, and the mode string passed in decides where a tap on a
 * row leads: a graph screen, a patient form, a record list or a save flow. In the save flow,
 * fnSaveData writes the patient JSON, the ECG, HS and MUR text, a WAV mix of HS and MUR, and the
 * captured screen images into a per-patient, per-timestamp folder under the app's external files
 * directory, then records them through GlobalModule.databaseHandler. fnSaveScreens stores only
 * screen images, with their own database entries. uploadToServer and updateData send those files
 * to Firebase Storage and a Firestore record. They read the storage reference, Firestore instance,
 * file list and progress dialog that fnSaveData sets up, so fnSaveData must run before them. The
 * chosen patient passes between these steps through static fields of GlobalModule, not through
 * parameters.
 */
package com.talvoto.android.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.talvoto.android.R;
import com.talvoto.android.activities.AddPatient;
import com.talvoto.android.activities.GraphNewActivity;
import com.talvoto.android.activities.ListRecords;
import com.talvoto.android.beans.DataBean;
import com.talvoto.android.helper.GlobalModule;
import com.talvoto.android.helper.SaveSharedPreference;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;
import io.sentry.instrumentation.file.SentryFileReader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adapter whose rows show name and ID lines and sometimes a delete icon. The constructor's strings
 * carry the recording and the mode that getView and the save methods act on.
 */
public class PatientListAdapter extends ArrayAdapter<DataBean>
{
	/**
	 * Must be an Activity: inflation and most click handlers cast it to call getLayoutInflater,
	 * startActivity and finish.
	 */
	Context ctx;
	/**
	 * The same list handed to the ArrayAdapter superclass, which keeps it as its backing list, so
	 * a remove here changes the adapter's count.
	 */
	ArrayList<DataBean> callers;
	int layoutResID;
	/**
	 * Text written verbatim to ECG.txt by fnSaveData. Null or not, it also picks which dialog a
	 * tap shows in the save and freeze modes.
	 */
	String sECG;
	/**
	 * Text written to HS.txt. rawToWave reads it back one sample per line, so each line must parse
	 * as a byte.
	 */
	String sHS;
	/**
	 * Text written to MUR.txt and read back by rawToWave like sHS.
	 */
	String sMUR;
	String sPosition;
	String sPoture;
	/**
	 * Mode: "study", "save" or "freeze" (case ignored), any other non-null value, or null. getView
	 * picks its row behaviour from it.
	 */
	String sFor;
	/**
	 * Set only in fnSaveData; updateData writes through it.
	 */
	private FirebaseFirestore db;
	/**
	 * Root Storage reference, set in fnSaveData and used by uploadToServer.
	 */
	private StorageReference storage;
	/**
	 * Created and shown by fnSaveData. It is dismissed there and again on a successful updateData.
	 */
	private ProgressDialog dataSaveProgress;
    /**
     * Absolute paths gathered by fnSaveData in write order. uploadToServer walks them by index.
     */
    private List<String> filePaths;
	 /**
	  * Stores the context, list and mode strings as given. Nothing is copied or checked, so null
	  * strings reach getView and the save methods unchanged.
	  */
	 public PatientListAdapter(Context context, int layoutResourceID, ArrayList<DataBean> callers,String sFor,String sECG,String sHS,String sMUR,String sPosition,String sPoture){
		    
		   super(context, layoutResourceID, callers);
		   this.ctx=context;
		   this.callers=callers;
		   this.layoutResID=layoutResourceID;
		   this.sFor=sFor;
		   this.sECG=sECG;
		   this.sHS=sHS;
		   this.sMUR=sMUR;
		   this.sPosition=sPosition;
		   this.sPoture=sPoture;
	 }
	 
    /**
     * Reuses a recycled row's ViewHolder or inflates a new row, then sets text and click listeners
     * for the item at position. Listeners are set again on every bind because each one captures
     * position. A recycled row would otherwise open or delete the item it showed before.
     */
    @Override
	 public View getView(final int position, View convertView, ViewGroup parent){
		  
	   View rowview = convertView;
	   ViewHolder holder;
		 
	   // Only a fresh row pays for inflation and the four findViewById lookups. The holder travels
	   // in the row's tag after that.
	   if (rowview == null) {
		  
		   // Passing null as the parent means the row's root layout parameters are not taken from
		   // the list.
		   LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
		   holder = new ViewHolder();
		   rowview = inflater.inflate(layoutResID, null);
		   
		   holder.tvName = rowview.findViewById(R.id.tvName);
		   holder.tvID = rowview.findViewById(R.id.tvID);
		   holder.imgMore = rowview.findViewById(R.id.imgMore);
		   holder.tvMore = rowview.findViewById(R.id.tvMore);
		 
		   rowview.setTag(holder);
		  
	   }else {
		   holder = (ViewHolder) rowview.getTag();
	   }

	   // Any exception while binding is swallowed, and the row is still returned with whatever
	   // text and listeners were set before the failure.
	   try
	   {

		   // Example: a record with first name "A", last name "B", ID "7", gender "M" and phone
		   // "123" shows "A B" and "Patient ID: 7, M (123)".
		   holder.tvName.setText(callers.get(position).getsFirstName()+" "+callers.get(position).getsLastName());
		   holder.tvID.setText("Patient ID: " + callers.get(position).getsPatientId()+", "+callers.get(position).getsGender()+" ("+callers.get(position).getsPhone()+")");

		   // Null mode is the plain patient list. Any non-null mode hides the delete icon and goes
		   // down one of three branches.
		   if(sFor!=null)
		   {
			   // Study mode: a tap on either text line stores the patient in GlobalModule, opens
			   // GraphNewActivity and closes this screen.
			   if(sFor.equalsIgnoreCase("study"))
			   {
				   holder.imgMore.setVisibility(View.GONE);
				   holder.tvID.setOnClickListener(new View.OnClickListener()
				   {
					   @Override
					   public void onClick(View arg0)
					   {
						   Intent i=new Intent(ctx,GraphNewActivity.class);
						   // GraphNewActivity is started with no extras, so the patient it shows
						   // comes only from these GlobalModule fields.
						   GlobalModule.sPatientId=callers.get(position).getsPatientId();
						   GlobalModule.sFirstName=callers.get(position).getsFirstName();
						   GlobalModule.sLastName=callers.get(position).getsLastName();
						   ctx.startActivity(i);
							((Activity)ctx).finish();
					   }
				   });

				   holder.tvName.setOnClickListener(new View.OnClickListener()
				   {
					   @Override
					   public void onClick(View arg0)
					   {
						   Intent i=new Intent(ctx,GraphNewActivity.class);
						   GlobalModule.sPatientId=callers.get(position).getsPatientId();
						   GlobalModule.sFirstName=callers.get(position).getsFirstName();
						   GlobalModule.sLastName=callers.get(position).getsLastName();
						   ctx.startActivity(i);
						   ((Activity)ctx).finish();
					   }
				   });
			   }
			   else if(sFor.equalsIgnoreCase("save") || sFor.equalsIgnoreCase("freeze"))
			   {
				   // Save and freeze modes: a tap stores the patient in GlobalModule and then asks
				   // whether to edit the patient before saving.
				   holder.imgMore.setVisibility(View.GONE);
				   holder.tvID.setOnClickListener(new View.OnClickListener()
				   {
					   @Override
					   public void onClick(View arg0)
					   {
						   GlobalModule.sPatientId=callers.get(position).getsPatientId();
						   GlobalModule.sFirstName=callers.get(position).getsFirstName();
						   GlobalModule.sLastName=callers.get(position).getsLastName();

						   // A non-null sECG means a recording came with this screen. Declining
						   // the edit saves the full record through fnSaveData. With no recording,
						   // declining saves only the screens.
						   if(sECG!=null)
						   {
							   final AlertDialog adExp;
							   adExp=new AlertDialog.Builder(ctx).create();
							   adExp.setMessage("Do you want to update information about "+callers.get(position).getsPatientId());
							   adExp.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
							   {

								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {

									   // Yes opens AddPatient in "save" mode with the position,
									   // the poture value and the ID. The save then goes through
									   // that screen, and this one closes.
									   Intent i=new Intent(ctx,AddPatient.class);
									   i.putExtra("position", sPosition);
									   i.putExtra("poture", sPoture);
									   i.putExtra("for", "save");
									   i.putExtra("id",GlobalModule.sPatientId);
									   ctx.startActivity(i);
									   ((Activity)ctx).finish();
								   }
							   });
							   adExp.setButton(DialogInterface.BUTTON_NEGATIVE, "No",new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {
									   // No saves here at once. fnSaveData opens GraphNewActivity
									   // itself when done.
									   fnSaveData();
								   }
							   });

							   adExp.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {
									   adExp.dismiss();
								   }
							   });

							   adExp.show();
						   }
						   else
						   {
							   final AlertDialog adExp;
							   adExp=new AlertDialog.Builder(ctx).create();
							   adExp.setMessage("Do you want to update patient history?");
							   adExp.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
							   {

								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {

									   Intent i=new Intent(ctx,AddPatient.class);
									   // Without a recording, the patient form opens in "freeze"
									   // mode with only the ID.
									   i.putExtra("for", "freeze");
									   i.putExtra("id",GlobalModule.sPatientId);
									   ctx.startActivity(i);
									   ((Activity)ctx).finish();
								   }
							   });
							   adExp.setButton(DialogInterface.BUTTON_NEGATIVE, "No",new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {
									   // fnSaveScreens writes and records the screen images and
									   // shows its toast before GraphNewActivity opens and this
									   // screen closes.
									   fnSaveScreens();
									   Intent i=new Intent(ctx,GraphNewActivity.class);
									   ctx.startActivity(i);
									   ((Activity)ctx).finish();
								   }
							   });

							   adExp.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {
									   adExp.dismiss();
								   }
							   });
							   adExp.show();
						   }


					   }
				   });

				   // Tapping the name offers the same three choices and targets as tapping the ID
				   // line. Only the message in the recording branch differs.
				   holder.tvName.setOnClickListener(new View.OnClickListener()
				   {
					   @Override
					   public void onClick(View arg0)
					   {
						   GlobalModule.sPatientId=callers.get(position).getsPatientId();
						   GlobalModule.sFirstName=callers.get(position).getsFirstName();
						   GlobalModule.sLastName=callers.get(position).getsLastName();
						   // Same split on sECG as the ID-line handler above.
						   if(sECG!=null)
						   {
							   final AlertDialog adExp;
							   adExp=new AlertDialog.Builder(ctx).create();
							   adExp.setMessage("Do you want to update patient history?");
							   adExp.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {
									   Intent i=new Intent(ctx,AddPatient.class);
									   i.putExtra("position", sPosition);
									   i.putExtra("poture", sPoture);
									   i.putExtra("for", "save");
									   i.putExtra("id",GlobalModule.sPatientId);
									   ctx.startActivity(i);
									   ((Activity)ctx).finish();
								   }
							   });
							   adExp.setButton(DialogInterface.BUTTON_NEGATIVE, "No",new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {
									   fnSaveData();
								   }
							   });

							   adExp.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {
									   adExp.dismiss();
								   }
							   });

							   adExp.show();
						   }
						   else
						   {
							   final AlertDialog adExp;
							   adExp=new AlertDialog.Builder(ctx).create();
							   adExp.setMessage("Do you want to update patient history?");
							   adExp.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {
									   Intent i=new Intent(ctx,AddPatient.class);
									   i.putExtra("for", "freeze");
									   i.putExtra("id",GlobalModule.sPatientId);
									   ctx.startActivity(i);
									   ((Activity)ctx).finish();
								   }
							   });
							   adExp.setButton(DialogInterface.BUTTON_NEGATIVE, "No",new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {
									   fnSaveScreens();
									   Intent i=new Intent(ctx,GraphNewActivity.class);
									   ctx.startActivity(i);
									   ((Activity)ctx).finish();
								   }
							   });

							   adExp.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener()
							   {
								   @Override
								   public void onClick(DialogInterface dialog, int which)
								   {
									   adExp.dismiss();
								   }
							   });
							   adExp.show();
						   }


					   }
				   });
			   }
			   else
			   {
				   // Any other non-null mode: a tap opens AddPatient for this patient without a
				   // "for" extra, and this screen stays open below it.
				   holder.imgMore.setVisibility(View.GONE);
				   holder.tvID.setOnClickListener(new View.OnClickListener()
				   {
					   @Override
					   public void onClick(View arg0)
					   {
						   Intent i=new Intent(ctx,AddPatient.class);
						   i.putExtra("id", callers.get(position).getsPatientId());
							ctx.startActivity(i);
					   }
				   });
				   holder.tvName.setOnClickListener(new View.OnClickListener()
				   {
					   @Override
					   public void onClick(View arg0)
					   {
						   Intent i=new Intent(ctx,AddPatient.class);
						   i.putExtra("id", callers.get(position).getsPatientId());
							ctx.startActivity(i);
					   }
				   });
			   }
		   }
		   else
		   {

			   // Null mode: a tap on either text line opens ListRecords for this patient ID, and
			   // this screen stays open.
			   holder.tvID.setOnClickListener(new View.OnClickListener()
			   {
				   @Override
				   public void onClick(View arg0)
				   {
					   Intent i=new Intent(ctx,ListRecords.class);
					   i.putExtra("id", callers.get(position).getsPatientId());
					   ctx.startActivity(i);
				   }
			   });

			   holder.tvName.setOnClickListener(new View.OnClickListener()
			   {
				   @Override
				   public void onClick(View arg0)
				   {
					   Intent i=new Intent(ctx,ListRecords.class);
					   i.putExtra("id", callers.get(position).getsPatientId());
					   ctx.startActivity(i);
				   }
			   });
			   // The delete icon shows only in null mode. The line after the branches then shows
			   // tvMore the same way.
			   holder.imgMore.setVisibility(View.VISIBLE);
			   // Deletion asks first, and only Yes changes anything.
			   holder.imgMore.setOnClickListener(new View.OnClickListener()
			   {
				   @Override
				   public void onClick(View arg0) {
					   final AlertDialog adExp;
					   adExp=new AlertDialog.Builder(ctx).create();
					   adExp.setMessage("Do you want to delete the patient?");
					   adExp.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   // The database row is removed first, then the entry, so the list
							   // rebinds its rows without it.
							   GlobalModule.databaseHandler.deletePatient(callers.get(position).getsPatientId());
							   // Removing by the captured position works because every bind sets
							   // new listeners with current positions after notifyDataSetChanged.
							   callers.remove(position);
							   notifyDataSetChanged();
						   }
					   });
					   adExp.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   adExp.dismiss();
						   }
					   });
					   adExp.show();
				   }
			   });
		   }
		   // The word under imgMore shows exactly when imgMore does.
		   holder.tvMore.setVisibility(holder.imgMore.getVisibility());



	   }
	   catch (Exception ex)
	   {

	   }
	   // A row is returned even when binding failed, so the list never gets a null view.
	   return rowview;
	  }

	/**
	 * Download URLs collected by uploadToServer callbacks and sent by updateData. images holds a
	 * comma-separated list; the others hold one URL each.
	 */
	private String images="",ecg="",wav="",pcg="",pdf="",mur="";
    /**
     * Saves a full recording for GlobalModule.sPatientId under TalvoTo/<patient ID>/<timestamp>/
     * in the external files directory, then adds a database record and moves to GraphNewActivity.
     * Each file step catches its own errors and the next step still runs. A failed step leaves its
     * path out of filePaths, though the record still gets the planned path.
     */
    public void fnSaveData()
	{

		// Not cancelable, so the user waits for this method or updateData to dismiss it.
		dataSaveProgress = new ProgressDialog(ctx);
		dataSaveProgress.setMessage("Record Saving...");
		dataSaveProgress.setIndeterminate(false);
		dataSaveProgress.setCancelable(false);
		dataSaveProgress.show();

		// These two and filePaths are set fresh on each save. uploadToServer and updateData rely
		// on them being set here.
		db = FirebaseFirestore.getInstance();
		storage = FirebaseStorage.getInstance().getReference();
        filePaths = new ArrayList<>();


        // 12-hour time with am/pm and dots between time parts, used for the folder and file names.
        // updateData parses the same pattern back, so the two must stay in step.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss aa", Locale.getDefault());
        Date today = new Date();
        String getTime = df.format(today);


        ContextWrapper cw = new ContextWrapper(ctx);
        // An empty type asks for the root of the app's own external files directory.
        File extStore = cw.getExternalFilesDir("");


        // Each mkdirs only runs when the folder is missing. A failed mkdirs is not acted on, so
        // later writes fail on their own and are caught there.
        File folderHds = new File(extStore, "TalvoTo");
        if (!folderHds.exists())
        {
            boolean success = folderHds.mkdirs();
            if (success)
            {
                Log.i("Folder ", "created");
            }
        }

        File folderPatientId = new File(folderHds, GlobalModule.sPatientId);
        if (!folderPatientId.exists())
        {
            boolean success = folderPatientId.mkdirs();
            if (success)
            {
                Log.i("Folder ", "created");
            }
        }

        // Only a path is queued for the patient PDF. This method writes no PDF at that location.
        filePaths.add(folderPatientId.getAbsolutePath() + "/" + ("PatientRecordings") + ".pdf");


        File folder = new File(folderPatientId, getTime);
        if (!folder.exists())
        {
            boolean success = folder.mkdirs();
            if (success)
            {
                Log.i("Folder ", "created");
            }
        }

        // If no patient is found, the null bean throws inside the next try and the catch skips the
        // JSON file. The text and image files are still written.
        DataBean resultBean = GlobalModule.databaseHandler.getPatient(GlobalModule.sPatientId);
        try
        {
            // profileId and id both get the patient ID. Position and posture come from this
            // adapter, not from the stored patient.
            JSONObject jsonPatient = new JSONObject();
            jsonPatient.put("profileId", resultBean.getsPatientId());
            jsonPatient.put("id", resultBean.getsPatientId());
            jsonPatient.put("name", resultBean.getsFirstName()+" "+resultBean.getsLastName());
            jsonPatient.put("dob", resultBean.getsDOB());
            jsonPatient.put("age", resultBean.getsAge());
            jsonPatient.put("gender", resultBean.getsGender());
            jsonPatient.put("address", resultBean.getsAddress());
            jsonPatient.put("email", resultBean.getsEmail());
            jsonPatient.put("contactNo", resultBean.getsPhone());
            jsonPatient.put("position", sPosition);
            jsonPatient.put("posture", sPoture);

            // Example name: "<ID>_<position>_<timestamp>.json". This file is not added to
            // filePaths.
            File jsonFile = new File(folder, resultBean.getsPatientId() + "_" + sPosition + "_" + getTime + ".json");
            if (!jsonFile.exists())
            {
                try
                {
                    jsonFile.createNewFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                // The Sentry factory wraps the stream so Sentry can trace the file write. Writing
                // goes through it as through a plain FileOutputStream.
                FileOutputStream patientInfo = SentryFileOutputStream.Factory.create(new FileOutputStream(jsonFile), jsonFile);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(patientInfo);
                outputStreamWriter.write(jsonPatient.toString());
                outputStreamWriter.close();
                patientInfo.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception ex)
        {

        }

		// Each of the three text files is created if missing, then overwritten with its string.
		// Its path joins filePaths only after the write and close succeed.
		File newECGFile = new File(folder,"ECG.txt");
		if (!newECGFile.exists())
		{
			try
			{
				newECGFile.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

        try
        {
            FileOutputStream ecgStream = SentryFileOutputStream.Factory.create(new FileOutputStream(newECGFile), newECGFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(ecgStream);
            // The string is written as is, in the platform's default charset, with no added
            // newline.
            outputStreamWriter.write(sECG);
            outputStreamWriter.close();

            ecgStream.close();
            filePaths.add(newECGFile.getAbsolutePath());
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
		File newHSFile = new File(folder,"HS.txt");
		if (!newHSFile.exists())
		{
			try
			{
				newHSFile.createNewFile();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

        try
        {
            FileOutputStream hsStream = SentryFileOutputStream.Factory.create(new FileOutputStream(newHSFile), newHSFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(hsStream);
            outputStreamWriter.write(sHS);
            outputStreamWriter.close();

            hsStream.close();
            filePaths.add(newHSFile.getAbsolutePath());
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

		File newMURFile = new File(folder,"MUR.txt");
		if (!newMURFile.exists())
		{
			try
			{
				newMURFile.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

        try
        {
            FileOutputStream murStream = SentryFileOutputStream.Factory.create(new FileOutputStream(newMURFile), newMURFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(murStream);
            outputStreamWriter.write(sMUR);
            outputStreamWriter.close();

            murStream.close();
            filePaths.add(newMURFile.getAbsolutePath());
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The WAV file takes the patient's names, ID and timestamp from GlobalModule. It is
        // written by rawToWave from the two files just saved.
        File newWavFile = new File(folder,
				GlobalModule.sFirstName+"_"+GlobalModule.sLastName+":" + GlobalModule.sPatientId + "_" + getTime + ".wav");

		
		// HS.txt and MUR.txt must be complete before this call, because rawToWave reads them back
		// from disk.
		rawToWave(newHSFile.getAbsolutePath(), newMURFile.getAbsolutePath(), newWavFile.getAbsolutePath());
		// The WAV path is added whether or not rawToWave managed to write the file.
		filePaths.add(newWavFile.getAbsolutePath());
		
		File imagePath = new File(folder, "images");
        if (!imagePath.exists())
        {
        	boolean success = imagePath.mkdirs();
            if (success)
            {
                Log.i("Folder ", "created");
            }
        }

		// Screens go in an images subfolder as screen_1.jpg, screen_2.jpg and on. paths has six
		// slots for addRecord, and slots with no screen stay "".
		File img= null;
        FileOutputStream fos;
        int i=0;
        String[] paths= {"","","","","",""};
        // A seventh screen or later is still written as a JPEG, but paths[i] throws, and the catch
        // logs it. Its path is then missing from both paths and filePaths.
        for (i=0;i<GlobalModule.savedScreens.size();i++)
        {
        	try
        	{
				Bitmap bmScreenGraph=GlobalModule.savedScreens.get(i).getBmScreenGraph();
			
				String custom="screen_"+(i+1)+".jpg";
				String customLocation=imagePath+"/"+custom;
			    img= new File(customLocation);
	            fos = SentryFileOutputStream.Factory.create(new FileOutputStream(img),img);
	            // Quality 100 is the highest JPEG quality Bitmap.compress accepts.
	            bmScreenGraph.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	
	            fos.flush();
	            fos.close();
	            paths[i]=customLocation;
                filePaths.add(customLocation);

			} catch (Exception e) 
			{
				e.printStackTrace();
			}
        }
		
		// The record stores the timestamp, position, poture value, the four file paths, the
		// current ECG and PCG zoom preferences and up to six image paths.
		GlobalModule.databaseHandler.addRecord(GlobalModule.sPatientId,
				getTime, sPosition, sPoture, newECGFile.getAbsolutePath(), newHSFile.getAbsolutePath(), newMURFile.getAbsolutePath(), newWavFile.getAbsolutePath(),
				SaveSharedPreference.getPrefEcgZoom(ctx), SaveSharedPreference.getPrefPcgZoom(ctx), ctx,"",paths[0],paths[1],paths[2],paths[3],paths[4],paths[5]);

		Toast.makeText(ctx, "Saved",
				Toast.LENGTH_SHORT).show();
		
		dataSaveProgress.dismiss();

        // The next screen opens and this Activity finishes right after the record is added.
        Intent intent=new Intent(ctx,GraphNewActivity.class);
	   	ctx.startActivity(intent);
		((Activity)ctx).finish();

	}

    /**
     * Uploads start in parallel under talvoto/<getTime>/, with images under an images/ subfolder.
     * It needs storage and filePaths from fnSaveData.
     */
    private void uploadToServer(String getTime)
    {
        // Each file goes to Storage under talvoto/<timestamp>/, with images under an images
        // subfolder.
        for(int i=0;i<filePaths.size();i++)
        {
            Uri uri = Uri.fromFile(new File(filePaths.get(i)));
            File f=new File(filePaths.get(i));

            StorageReference uploadFile;
            // Routing matches the extension anywhere in the name, so "screen_1.jpg" goes to
            // talvoto/<timestamp>/images/screen_1.jpg.
            if(f.getName().contains(".jpg") || f.getName().contains(".png"))
            {
               uploadFile= storage.child("talvoto").child(getTime+"/images/" + f.getName());
            }
            else
            {
                uploadFile= storage.child("talvoto").child(getTime+"/" + f.getName());
            }

            // Copied into an effectively final local so the listeners can use this file's index
            // after the loop moves on.
            int finalI = i;
            uploadFile.putFile(uri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
                    {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
                        {
                            SentryLogcatAdapter.e("TalvoTo", "Upload Success file :" + filePaths.get(finalI));
                            // The download URL is requested only after the upload succeeds. Its
                            // callback sorts the URL into the field its file name points to.
                            uploadFile.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
                            {
                                @Override
                                public void onSuccess(Uri uri1)
                                {
                                    // Matching is by substring on the file name, so a name holding
                                    // more than one marker fills more than one field. HS.txt fills
                                    // only pcg, and each image adds one entry to images.
                                    if(f.getName().contains(".jpg") || f.getName().contains(".png"))
                                    {
                                        if(images.equalsIgnoreCase(""))
                                        {
                                            images+=uri1.toString();
                                        }
                                        else
                                        {
                                            images+=","+uri1.toString();
                                        }
                                    }
                                    if(f.getName().contains("ECG"))
                                    {
                                        ecg=uri1.toString();
                                    }
                                    if(f.getName().contains("HS"))
                                    {
                                        pcg=uri1.toString();
                                    }
                                    if(f.getName().contains("MUR"))
                                    {
                                        mur=uri1.toString();
                                    }
                                    if(f.getName().contains(".pdf"))
                                    {
                                        pdf=uri1.toString();
                                    }
                                    if(f.getName().contains(".wav"))
                                    {
                                        wav=uri1.toString();
                                    }

                                    SentryLogcatAdapter.e("TalvoTo", uri1.toString());


                                    // Only the callback for the last index in filePaths calls
                                    // updateData.
                                    if(finalI==filePaths.size()-1)
                                    {
                                        updateData(getTime);
                                    }
                                }
                            });
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>()
                    {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
                        {
                            SentryLogcatAdapter.e("TalvoTo", "Progress");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            // A failed upload is only logged. No URL is stored for that file, and
                            // the progress dialog stays up.
                            SentryLogcatAdapter.e("TalvoTo", "errr"+e.toString());
                        }
                    });
        }
    }

    /**
     * Writes one Firestore record for the upload batch, keyed by the timestamp, from the URLs
     * gathered in the fields above and the patient held in GlobalModule. On success it closes the
     * progress dialog, disconnects the serial manager if one is set and moves to GraphNewActivity.
     */
    private void updateData(String getTime)
    {
        try
        {
            images.split(",");

            // Same pattern as fnSaveData, so getTime parses back into a Date. A mismatch throws
            // ParseException, which the catch sends to Sentry.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss aa", Locale.getDefault());
            SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("dd/MMM/yyyy");
            SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("hh:mm aa");

            // The parsed time is reformatted for display. Date uses day/short month name/year and
            // time uses 12-hour clock with am/pm, both in the default locale.
            Date date = simpleDateFormat.parse(getTime);

            String rDate=simpleDateFormatDate.format(date);
            String rTime=simpleDateFormatTime.format(date);

            Map<String, Object> map = new HashMap<>();
            map.put("images",images);
            map.put("ecg",ecg);
            map.put("hs",pcg);
            map.put("mur",mur);
            map.put("pdf",pdf);
            map.put("wav",wav);
            // No vitals are collected in this flow, so these four keys always hold "-".
            map.put("hr","-");
            map.put("bp","-");
            map.put("temp","-");
            map.put("spo2","-");
            map.put("recordDate",rDate);
            map.put("recordTime",rTime);

            map.put("patientId", GlobalModule.sPatientId);
            map.put("name", GlobalModule.sFirstName+" "+GlobalModule.sLastName);
            map.put("sex", GlobalModule.sx);
            map.put("dob", GlobalModule.dob);
            // set replaces any document already stored at patients/talvoto/records/<timestamp>.
            db.collection("patients").document("talvoto").collection("records").document(getTime).set(map).addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(Task<Void> task)
                {
                    if (task.isSuccessful())
                    {
                        SentryLogcatAdapter.e("TalvoTo", "Data and files are store success");

                        Toast.makeText(ctx,"Saved",Toast.LENGTH_SHORT).show();
                        // Relies on the dialog fnSaveData created.
                        dataSaveProgress.dismiss();

                        // The serial link is released only after a confirmed write, before leaving
                        // the screen.
                        if(GlobalModule.mSerialManager!=null)
                        {
                            GlobalModule.mSerialManager.disconnect();
                        }

                        Intent i=new Intent(ctx,GraphNewActivity.class);
                        ctx.startActivity(i);
                        ((Activity)ctx).finish();
                    }
                    else
                    {
                        // On failure only a log line is written. The dialog stays and no screen
                        // change happens.
                        SentryLogcatAdapter.e("TalvoTo", "error");
                    }
                }
            });

        }
        catch (Exception ex)
        {
            Sentry.captureException(ex);
            SentryLogcatAdapter.e("TalvoTo", ex.getMessage());
        }
    }
    
    /**
     * Builds an 8-bit mono PCM WAV file from two text files holding one sample per line. The files
     * are heart sound (hsPath) and murmur (murPath), and they are mixed sample by sample.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private void rawToWave(String hsPath,String murPath,String wavPath) 
    {

		File outPutWav = new File(wavPath);
		
		File myFile1 = new File(hsPath);
        BufferedReader myReader1;
        String lineRead1 = null;
        // Raw lists of lines, which is why the method suppresses unchecked and rawtypes warnings.
        ArrayList tempList = new ArrayList();

        try 
        {
              // Each line is one sample. A missing or unreadable file is only logged and leaves
              // that list empty.
              myReader1 = new BufferedReader(new SentryFileReader(myFile1));
              while ((lineRead1 = myReader1.readLine()) != null) 
              {
                    tempList.add(lineRead1);
              }
              myReader1.close();

        } 
        catch (IOException e) 
        {
              e.printStackTrace();
        }

        File myFile2 = new File(murPath);
        BufferedReader myReader2;
        String lineRead2 = null;
        ArrayList tempList2 = new ArrayList();

        try 
        {
              myReader2 = new BufferedReader(new SentryFileReader(myFile2));
              while ((lineRead2 = myReader2.readLine()) != null) 
              {
                    tempList2.add(lineRead2);
              }
              myReader2.close();

        } 
        catch (IOException e) 
        {
              e.printStackTrace();
        }

        // The line lists are copied into arrays of the same length for indexed access.
        int size_1 = tempList.size();
        String tempArray_1[] = new String[size_1];
        
        for (int i = 0; i < tempList.size(); i++) 
        {
              tempArray_1[i] = (String) tempList.get(i);
        }
        
        byte[] iTalvoTo_PCG = new byte[size_1]; //1 HS
        
        int size_2 = tempList2.size();
        String tempArray_2[] = new String[size_2];
        
        for (int i = 0; i < tempList2.size(); i++) 
        {
              tempArray_2[i] = (String) tempList2.get(i);
        }
        
        byte[] iTalvoTo_MUR = new byte[size_2]; //2 MUR
        
        byte[] TalvoTo_PCG = new byte[size_1]; //1 HS
        byte[] TalvoTo_MUR = new byte[size_2]; //2 MUR
        
        int INlength;
        
        // The mix is as long as the shorter input. Example: 1000 HS lines and 900 MUR lines give
        // 900 samples, and the last 100 HS samples are dropped.
        if (size_1 <= size_2)
        {
              INlength = size_1;
        } 
        else 
        {
              INlength = size_2;
        }

        byte[] IHDSteth_ALL;
        IHDSteth_ALL = new byte[INlength];

        byte[] data;
        // One byte per sample, since output is mono 8-bit.
        data = new byte[INlength * 1];
        
  
        int iHS = 0;
        int i = 0;
              String line;
              for (i = 0; i <tempArray_1.length; i++) 
              {
              line = tempArray_1[i];

	                     if (!(line == null)) 
	                     {
	                           // Byte.parseByte accepts "-128" to "127" only. A
	                           // NumberFormatException from a bad line leaves this method, because
	                           // only IOException is caught here.
	                           iTalvoTo_PCG[iHS] = Byte.parseByte(line);
	                           int nor_1 = iTalvoTo_PCG[iHS];
	                           // scale the 6-bit sample (0..63) to the 8-bit range
	                           int nor1_1 = nor_1 * 255/63;
	                           // Example: 32 scales to 32*255/63 = 129 by integer division. As a
	                           // byte that is -127, and the mix reads it back as 129 through &
	                           // 0xFF.
	                           byte by1 = (byte) nor1_1;
	                           iTalvoTo_PCG[iHS] = by1;
	                           iTalvoTo_PCG[iHS] += -127;
	                           
	                           
	                           // Indexed by line number. Every stored line is non-null, so this
	                           // matches iHS.
	                           TalvoTo_PCG[i] = by1;
	                           iHS++;
	                     }
              }
              
        int imur = 0;
              String line2;
              for (i = 0; i <tempArray_2.length; i++) 
              {
	                     line2 = tempArray_2[i];

	                     if (!(line2 == null)) 
	                     {
	                           // Same scaling and storage as the HS loop, with one sample per MUR
	                           // line.
	                           iTalvoTo_MUR[imur] = Byte.parseByte(line2);
	                           int nor_2 = iTalvoTo_MUR[imur];
	                           int nor1_2 = nor_2 * 255/63;
	                           byte by2 = (byte) nor1_2;
	                           iTalvoTo_MUR[imur] = by2;
	                           
	                           
	                          
	                           TalvoTo_MUR[i] = by2;
	                           imur++;
	                     }
              }
      
              int ip = 0;
       for (int j = 0; j <INlength; j++) 
       {
	           // mix heart sound and murmur channels (each read back as 0..255), then shift to the
	           // unsigned 8-bit range, clipped at its ends. For example, 161 + 242 - 127 = 276 gives
	           // 255, and 40 + 20 - 127 = -67 gives 0.
	           IHDSteth_ALL[ip]= (byte) Math.max(0, Math.min(255, (TalvoTo_PCG[ip] & 0xFF) + (TalvoTo_MUR[ip] & 0xFF) - 127));
	           
	           data[ip] = IHDSteth_ALL[ip];
	           
	           ip++;
       }
       
       

       DataOutputStream output = null;
       try 
       {
             // For 8-bit mono the data size in bytes is the sample count. Example: 8000 samples
             // give Subchunk2Size 8000 and ChunkSize 8036.
             int subChunk2Size = data.length * 1;
             int chunkSize = 36 + subChunk2Size;

             // The rate comes from the recording-time preference in seconds. Example: 8000 samples
             // over "4" seconds give 2000 Hz. A zero or non-numeric preference throws before the
             // file is opened and leaves this method.
             long sampleRate = data.length / Integer.parseInt(SaveSharedPreference.getPrefRecTime(ctx));
             int channel = 1;

             // The output file is created or truncated here, before the header is written.
             output = new DataOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(outPutWav),outPutWav));
             
             // an empty recording leaves an empty file without header
             if (data.length > 0) 
             {
                 // WAVE Header
                 writeString(output, "RIFF"); // ChunkId
                 // RIFF size fields are little-endian, so they go through writeInt rather than
                 // DataOutputStream.writeInt, which writes big-endian.
                 writeInt(output, chunkSize); // ChunkSize
                 writeString(output, "WAVE"); // Format
                 // WAVE Subchunk1
                 writeString(output, "fmt "); // Subchunk1Id
                 writeInt(output, 16); // Subchunk1Size
                 writeShort(output, (short) 1); // AudioFormat PCM = 1
                 writeShort(output, (short) channel); // NumChannels (mono)
                 writeInt(output, (int) sampleRate); // SampleRate
                 // For one channel of 8 bits this equals the sample rate.
                 writeInt(output, (int) ((channel * sampleRate * 8) / 8)); // ByteRate
                 writeShort(output, (short) (channel * 8 / 8)); // BlockAlign
                 writeShort(output, (short) 8); // BitsPerSample
                 writeString(output, "data"); // Subchunk2Id
                 writeInt(output, subChunk2Size); // Subchunk2Size

                 output.write(data, 0, subChunk2Size);
             }
    
       } 
       catch (FileNotFoundException e) 
       {
             e.printStackTrace();
       } 
       catch (IOException e) 
       {
             e.printStackTrace();
       } 
       finally 
       {
             if (output != null) 
             {
                   try 
                   {
                         output.flush();
                         output.close();
                   } 
                   catch (IOException e) 
                   {
                         e.printStackTrace();
                   }
             }
       }
    }

    /**
     * Writes the four bytes low byte first. write keeps only the low 8 bits of each shift.
     * Example: 8036 (0x1F64) is written as 0x64, 0x1F, 0x00, 0x00.
     */
    private void writeInt(DataOutputStream output, int value) throws IOException 
    {
          output.write(value >> 0);
          output.write(value >> 8);
          output.write(value >> 16);
          output.write(value >> 24);
    }

    /**
     * Little-endian 16-bit value. Example: 1 is written as 0x01, 0x00.
     */
    private void writeShort(DataOutputStream output, short value) throws IOException 
    {
          output.write(value >> 0);
          output.write(value >> 8);
    }

    /**
     * Writes the low byte of each char, which matches for the ASCII chunk tags used here.
     */
    private void writeString(DataOutputStream output, String data) throws IOException 
    {
          for (int i = 0; i < data.length(); i++) 
          {
                output.write(data.charAt(i));
          }
    }

    
    /**
     * Writes each bitmap in GlobalModule.screens as screen_N.jpg straight into a TalvoTo/<patient
     * ID>/<timestamp>/ folder, with no images subfolder. Each screen gets its own database entry
     * with that screen's position and posture. It neither closes the Activity nor opens another;
     * the caller in getView does that.
     */
    public void fnSaveScreens()
	{
		ArrayList<DataBean> screens=GlobalModule.screens;
		
		// A 24-hour pattern with colons, unlike fnSaveData's, so screen folders and full-record
		// folders get different names.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date today = new Date();
        String getTime= df.format(today);
		
		ContextWrapper cw = new ContextWrapper(ctx);
        File extStore = cw.getExternalFilesDir("");
		
        File folderParent = new File(extStore, "TalvoTo");
        if (!folderParent.exists()) 
        {
              boolean success = folderParent.mkdirs();
              if (success) 
              {
                    Log.i("Folder ", "created");
              }
        }
		
        File folderPatientId = new File(folderParent,GlobalModule.sPatientId);
        if (!folderPatientId.exists()) 
        {
              boolean success = folderPatientId.mkdirs();
              if (success) 
              {
                    Log.i("Folder ", "created");
              }
        }
		
        File folder = new File(folderPatientId, getTime);
        if (!folder.exists()) 
        {
              boolean success = folder.mkdirs();
              if (success) 
              {
                    Log.i("Folder ", "created");
              }
        }
		
		    
	     File img= null;
	     FileOutputStream fos;
	     int i=0;
		
		 // An empty screens list leaves only the new folder and the toast.
		 for (i=0;i<screens.size();i++)
		 {
	        	try
	        	{
					Bitmap bmScreenGraph=screens.get(i).getBmScreenGraph();
				
					String custom="screen_"+(i+1)+".jpg";
					String customLocation=folder+"/"+custom;
				    img= new File(customLocation);
		            fos = SentryFileOutputStream.Factory.create(new FileOutputStream(img),img);
		            bmScreenGraph.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		
		            fos.flush();
		            fos.close();
		            
		            // The full path is stored, as readers open it as a file. A failure for one
		            // screen is logged and the loop moves on.
		            GlobalModule.databaseHandler.addScreen(GlobalModule.sPatientId, getTime,
		            		screens.get(i).getsPosition(), screens.get(i).getsPosture(),
		    				customLocation, ctx,"");

				} catch (Exception e) 
				{
					e.printStackTrace();
				}
	        }

		// This toast shows even when some or all screens failed.
		Toast.makeText(ctx, "Saved",
				Toast.LENGTH_SHORT).show();
	
	}

	/**
	 * Holds a row's four views so rebinding skips findViewById. It lives in the row's tag.
	 */
	public static class ViewHolder
	 {
		  ImageView imgMore;
		  TextView tvMore;
		  TextView tvName;
		  TextView tvID;
		 		 
	 }

}
