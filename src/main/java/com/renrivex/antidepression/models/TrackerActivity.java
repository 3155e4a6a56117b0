/*
 * Models one tracked symptom or activity, and optionally a dated record of it, with up to five
 * labelled parameter slots. Each slot is a list choice, a number or free text. Rows are loaded
 * from database cursors, either a symptom row alone or a record row joined to its symptom. Rows
 * are written back through getSymptomCV. When no stored parameter JSON parses, built-in JSON
 * templates chosen by the datatype id fill the slots. The getUnit methods reduce a filled record
 * to a UnitValue, a display title plus a count and a unit name.
 */
package com.renrivex.antidepression.models;

import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_DATE;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_NOTES;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_PARAMETER1;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_PARAMETER2;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_PARAMETER3;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_PARAMETER4;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_SYMPTOM_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_DATATYPE_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_DEFINER_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_DESCRIPTION;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_IS_ACTIVITY;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_LABEL;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_NAME;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_PARAMETER;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_REVISION;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_UNIT;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_UPDATE_TIME;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_UPLOADED;
import static com.renrivex.antidepression.storage.DBF.COLUMN_SYMP_UPLOAD_ACTION;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.util.Util;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Serializable so instances can be passed whole. Arrays of labels, units and parameters are
 * indexed by slot 0–4, and every loop below assumes at least five entries.
 */
public class TrackerActivity implements Serializable {

  private static final long serialVersionUID = 1L;
  private long updateTime;
  /**
   * Zero means a built-in symptom; any other value marks it as user defined through setDefinerId.
   */
  private long definierId = 0;
  /**
   * Stays -1 until a record row's id is copied in, so a fresh symptom has no record id.
   */
  private long mId = -1;
  private long mSympId;
  private String mName;
  private String mDescription;
  private int mDatatypeid;
  private boolean mIsActivity;
  private boolean mUserDefinded;
  /**
   * Slot 0 is never filled by the built-in templates; the getRecord methods only copy values into
   * slots 1–4.
   */
  private Parameters[] mParameters;
  private String[] mLables = new String[5];
  private String[] mUnits = new String[5];
  private long mSympDate;
  private String mNotes;
  private boolean isUploaded = false;
  private int updateAction = 0;
  private long mRevision = 0;


  public int getUpdateAction() {
    return updateAction;
  }

  public void setUpdateAction(int updateAction) {
    this.updateAction = updateAction;
  }

  public long getDefinerId() {
    return definierId;
  }

  /**
   * Keeps the user-defined flag in step with the definer id, which is why setUserDefinded is
   * private. getFromCursor relies on this flag, set here, to decide whether stored parameter JSON
   * is read at all.
   */
  public void setDefinerId(long definerId) {
    this.definierId = definerId;
    setUserDefinded(definerId != 0);
  }

  public long getSympId() {
    return mSympId;
  }

  public void setSympId(long id) {
    this.mSympId = id;
  }

  public boolean isUploaded() {
    return isUploaded;
  }

  public void setUploaded(boolean isUploaded) {
    this.isUploaded = isUploaded;
  }

  public long getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(long updateTime) {
    this.updateTime = updateTime;
  }

  public long getRevision() {
    return mRevision;
  }

  public void setRevision(long mRevision) {
    this.mRevision = mRevision;
  }

  public long getSympDate() {
    return mSympDate;
  }

  /**
   * Parses a server date in "yyyy-MM-dd" form through Util.parseFromServerDate. The long overload
   * stores the value as given.
   */
  public void setSympDate(String date) {
    this.mSympDate = Util.parseFromServerDate(date, "yyyy-MM-dd");
  }

  public void setSympDate(long date) {
    this.mSympDate = date;
  }

  public String getNotes() {
    return mNotes;
  }

  public void setNotes(String mNotes) {
    this.mNotes = mNotes;
  }

  public void setIsActivity(boolean isActivity) {
    mIsActivity = isActivity;
  }

  public boolean isActivity() {
    return mIsActivity;
  }

  public long getId() {
    return mId;
  }


  public void setId(long id) {
    this.mId = id;
  }


  /**
   * JSON templates parsed by Parameters.parseJSON. Type 0 is a pick-list whose items are chosen by
   * a 1-based index, type 1 is a number and type 2 is free text. Several templates share a label
   * and differ only in their item lists.
   */
  private static String paramType0 = "{\"type\":0,\"items\":[\"YES\",\"NO\"],\"label\":\"Select from list\"}";
  private static String paramType1 = "{\"type\":1,\"label\":\"Enter number\"}";
  private static String paramType2 = "{\"type\":2,\"label\":\"Enter text\"}";
  private static String paramType3 = "{\"type\":0,\"items\":[\"Not at all\",\"For a few hours\",\"About half the day\",\"Most of the day\",\"All day\"],\"label\":\"Select from list\"}";
  private static String paramType4 = "{\"type\":0,\"items\":[\"Not at all\",\"Some\",\"A lot\"],\"label\":\"Select from list\"}";
  private static String paramType6 = "{\"type\":0,\"items\":[\"Low\",\"Average\",\"High\"],\"label\":\"Select from list\"}";
  private static String paramType7 = "{\"type\":0,\"items\":[\"Mild\",\"Moderate\",\"Severe\"],\"label\":\"Select from list\"}";
  private static String paramType8 = "{\"type\":0,\"items\":[\"Low\",\"Moderate\",\"High\"],\"label\":\"Select from list\"}";
  private static String paramType11 = "{\"type\":0,\"items\":[\"Beer\",\"Wine\",\"Liquor\"],\"label\":\"Select from list\"}";
  private static String paramType17 = "{\"type\":0,\"items\":[\"Anxious\",\"Calm\",\"Irritable\",\"Depressed\",\"Happy\",\"Good\",\"Bad\",\"High\",\"Angry\"],\"label\":\"Select from list\"}";

  public String getName() {
    return mName;
  }


  public void setName(String mName) {
    this.mName = mName;
  }


  public String getDescription() {
    return mDescription;
  }


  public void setDescription(String mDescription) {
    this.mDescription = mDescription;
  }


  public int getmDatatypeid() {
    return mDatatypeid;
  }


  public void setDatatypeid(int mDatatypeid) {
    this.mDatatypeid = mDatatypeid;
  }


  public boolean isUserDefinded() {
    return mUserDefinded;
  }

  private void setUserDefinded(boolean mUserDefinded) {
    this.mUserDefinded = mUserDefinded;
  }


  public String[] getLables() {
    return mLables;
  }


  public void setLables(String[] mLables) {
    this.mLables = mLables;
  }


  public String[] getUnits() {
    return mUnits;
  }


  public void setUnits(String[] mUnits) {
    this.mUnits = mUnits;
  }


  public Parameters[] getParameters() {
    return mParameters;
  }


  /**
   * A null argument is replaced by the datatype's default templates, so mDatatypeid must already
   * be set. Passing null never leaves the field null.
   */
  public void setParameters(Parameters[] mParameters) {
    if (mParameters == null)
      this.mParameters = getParams(mDatatypeid);
    else
      this.mParameters = mParameters;
  }


  @Override
  public String toString() {
    return getName();
  }

  /**
   * Debug dump of the ids and all five slots. It reads mParameters[i] directly, so it expects the
   * parameter array to be present with five entries.
   */
  public String toLog() {

    StringBuilder text = new StringBuilder("mId: " + getId() + " mSympId " + getSympId() + " mIsActivity " + isActivity() + " mSympDate " + getSympDate() + " mName " + getName());

    for (int i = 0; i < 5; i++) {

      text.append("\n{labels: {");
      if (mLables[i] != null)
        text.append(mLables[i] + ", ");
      text.append("},\n");

      // The units are written under the same "labels" heading as the labels.
      text.append("\n{labels: {");
      if (mUnits[i] != null)
        text.append(mUnits[i] + ", ");
      text.append("},\n");


      if (mParameters[i] != null) {

        // The label and type are appended twice, and the value only once after the second pair.
        Parameters parm = mParameters[i];
        if (parm.getLabel() != null)
          text.append(parm.getLabel());
        text.append(parm.getType());

        if (parm.getLabel() != null)
          text.append(parm.getLabel());
        text.append(parm.getType());
        text.append(parm.getValue());
      }

      text.append("},\n");
    }
    return text.toString();
  }


  /**
   * Flattens a symptom into ContentValues for the symptoms table, with one label, unit and
   * parameter column per slot, suffixed 0–4.
   */
  public static ContentValues getSymptomCV(TrackerActivity symptom) {
    ContentValues sp_cv = new ContentValues();
    // The activity flag is stored inverted: an activity is written as 0 and anything else as 1.
    // getFromCursor reads 0 back as an activity, so the two must change together.
    sp_cv.put("symp_activity", symptom.isActivity() ? 0 : 1);
    sp_cv.put("symp_id", Long.valueOf(symptom.getSympId()));
    sp_cv.put("symp_name", symptom.getName());
    sp_cv.put("symp_description", symptom.getDescription());
    sp_cv.put("symp_definer_id", Long.valueOf(symptom.getDefinerId()));
    sp_cv.put("symp_was_uploaded", Integer.valueOf(symptom.isUploaded() ? 1 : 0));
    sp_cv.put("symp_update_time", Long.valueOf(symptom.getUpdateTime()));
    sp_cv.put("symp_revision", Long.valueOf(symptom.getRevision()));
    sp_cv.put("symp_datatype", symptom.getmDatatypeid());
    sp_cv.put("symp_upload_action", symptom.getUpdateAction());

    // Mutates the passed symptom, giving it default templates when none are set, so its parameters
    // are non-null after this call.
    if (symptom.getParameters() == null)
      symptom.setParameters(getParams(symptom.getmDatatypeid()));
    for (int i = 0; i < 5; i++) {
      sp_cv.put("symp_label" + i, symptom.getLables() == null ? null : symptom.getLables()[i]);
      sp_cv.put("symp_unit" + i, symptom.getUnits() == null ? null : symptom.getUnits()[i]);

      // A slot with no parameter, or one whose convertToJson returns null, is stored as a null
      // column.
      String param = null;
      if (symptom.getParameters() != null && symptom.getParameters()[i] != null) {
        JSONObject o1 = symptom.getParameters()[i].convertToJson();
        if (o1 != null) {
          param = o1.toString();
        }
      }
      sp_cv.put("symp_parameter" + i, param);
    }
    return sp_cv;
  }

  /**
   * Rebuilds a symptom from the current cursor row using the fixed column indexes from DBF. With
   * isJoined, every index is shifted by 15 so the same layout can be read from a joined result.
   */
  public static TrackerActivity getFromCursor(Cursor cursor, boolean isJoined) {
    int shift = 0;
    if (isJoined)
      shift = 15;

    TrackerActivity symptom = new TrackerActivity();

    // The inverse of the 0/1 encoding in getSymptomCV.
    symptom.setIsActivity(cursor.getInt(COLUMN_SYMP_IS_ACTIVITY + shift) == 0);
    symptom.setSympId(cursor.getLong(COLUMN_SYMP_ID + shift));
    symptom.setName(cursor.getString(COLUMN_SYMP_NAME + shift));
    symptom.setDescription(cursor.getString(COLUMN_SYMP_DESCRIPTION + shift));
    // setDefinerId must run before the loop below, because it sets the user-defined flag that the
    // loop checks.
    symptom.setDefinerId(cursor.getInt(COLUMN_SYMP_DEFINER_ID + shift));
    symptom.setUploaded(cursor.getInt(COLUMN_SYMP_UPLOADED + shift) == 1);
    symptom.setUpdateTime(cursor.getLong(COLUMN_SYMP_UPDATE_TIME + shift));
    // The datatype id must be set before getParams is called further down.
    symptom.setDatatypeid(cursor.getInt(COLUMN_SYMP_DATATYPE_ID + shift));
    symptom.setUpdateAction(cursor.getInt(COLUMN_SYMP_UPLOAD_ACTION + shift));
    symptom.setRevision(cursor.getLong(COLUMN_SYMP_REVISION + shift));

    String[] lables = new String[5];
    String[] units = new String[5];
    Parameters[] parms = new Parameters[5];
    // Stays true unless at least one slot's stored JSON parses. A single parsed slot keeps the
    // whole array from the cursor, and unparsed slots stay null.
    boolean newParams = true;
    for (int i = 0; i < 5; i++) {
      lables[i] = cursor.getString(COLUMN_SYMP_LABEL + i + shift);
      units[i] = cursor.getString(COLUMN_SYMP_UNIT + i + shift);
      // User-defined symptoms never read stored parameter JSON. Their newParams stays true, so
      // they always get the datatype templates.
      if (!symptom.isUserDefinded()) {
        parms[i] = Parameters.parseJSON(cursor.getString(COLUMN_SYMP_PARAMETER + i + shift));
        if (parms[i] != null)
          newParams = false;
      }
    }
    // Example: a built-in symptom with datatype 6 and five null parameter columns ends with a
    // template only in slot 1, the Low/Average/High list.
    if (newParams)
      parms = getParams(symptom.getmDatatypeid());

    symptom.setLables(lables);
    symptom.setUnits(units);
    // The array is non-null here, so it is stored as is rather than replaced by templates.
    symptom.setParameters(parms);

    return symptom;
  }


  /**
   * Builds a dated record from a tracker row. It queries the symptom row by the record's symptom
   * id, rebuilds the symptom from it, then overlays the record id, date, notes and parameter
   * values. It returns null when the symptom id is negative or no matching symptom row is found.
   */
  public static TrackerActivity getRecordFromCursor(Database db, Cursor cursor) {
    TrackerActivity record = null;
    long recordSympId = cursor.getLong(COLUMN_RECORD_SYMPTOM_ID);
    if (recordSympId >= 0) {
      Cursor curSymp = db.query("symptoms_table", "symp_id == " + recordSympId);
      if (curSymp != null && curSymp.moveToFirst()) {
        record = TrackerActivity.getFromCursor(curSymp, false);
        record.setId(cursor.getLong(COLUMN_RECORD_ID));
        // The record's date column is read as a long and converted by Util.getDateTime before it
        // is stored.
        record.setSympDate(Util.getDateTime(cursor.getLong(COLUMN_RECORD_DATE)));
        if (!cursor.isNull(COLUMN_RECORD_NOTES))
          record.setNotes(cursor.getString(COLUMN_RECORD_NOTES));

        // Values are copied only into slots that have a parameter definition and a non-null
        // column. Slot 0 has no record column and keeps whatever the symptom row gave it.
        if (record.getParameters()[1] != null && !cursor.isNull(COLUMN_RECORD_PARAMETER1))
          record.getParameters()[1].setValue(cursor.getString(COLUMN_RECORD_PARAMETER1));
        if (record.getParameters()[2] != null && !cursor.isNull(COLUMN_RECORD_PARAMETER2))
          record.getParameters()[2].setValue(cursor.getString(COLUMN_RECORD_PARAMETER2));
        if (record.getParameters()[3] != null && !cursor.isNull(COLUMN_RECORD_PARAMETER3))
          record.getParameters()[3].setValue(cursor.getString(COLUMN_RECORD_PARAMETER3));
        if (record.getParameters()[4] != null && !cursor.isNull(COLUMN_RECORD_PARAMETER4))
          record.getParameters()[4].setValue(cursor.getString(COLUMN_RECORD_PARAMETER4));

        // The symptom cursor is closed on both paths. It is opened per record, so it must not
        // leak.
        if (curSymp != null)
          curSymp.close();
      } else {
        if (curSymp != null)
          curSymp.close();
      }
    }
    return record;
  }


  /**
   * Does the same work as getRecordFromCursor, but reads the symptom from the same joined row with
   * the 15-column shift. Record fields are found by column name, so there is no second query and
   * no cursor to close.
   */
  public static TrackerActivity getRecordFromCursorJoined(Database db, Cursor cursor) {
    TrackerActivity record = null;
    int colRecSympId = cursor.getColumnIndex("tr_symp_id");
    long recordSympId = cursor.getLong(colRecSympId);
    if (recordSympId >= 0) {
      // A negative symptom id skips all of this and returns null.
      record = TrackerActivity.getFromCursor(cursor, true);
      record.setId(cursor.getLong(cursor.getColumnIndex("tr_id")));
      record.setSympDate(Util.getDateTime(cursor.getLong(cursor.getColumnIndex("tr_symp_date"))));
      if (!cursor.isNull(cursor.getColumnIndex("tr_notes")))
        record.setNotes(cursor.getString(cursor.getColumnIndex("tr_notes")));

      if (record.getParameters()[1] != null && !cursor.isNull(cursor.getColumnIndex("tr_symp_p1")))
        record.getParameters()[1].setValue(cursor.getString(cursor.getColumnIndex("tr_symp_p1")));
      if (record.getParameters()[2] != null && !cursor.isNull(cursor.getColumnIndex("tr_symp_p2")))
        record.getParameters()[2].setValue(cursor.getString(cursor.getColumnIndex("tr_symp_p2")));
      if (record.getParameters()[3] != null && !cursor.isNull(cursor.getColumnIndex("tr_symp_p3")))
        record.getParameters()[3].setValue(cursor.getString(cursor.getColumnIndex("tr_symp_p3")));
      if (record.getParameters()[4] != null && !cursor.isNull(cursor.getColumnIndex("tr_symp_p4")))
        record.getParameters()[4].setValue(cursor.getString(cursor.getColumnIndex("tr_symp_p4")));
    }
    return record;
  }


  /**
   * Default slot templates for a datatype id, freshly parsed on each call so callers can set
   * values without touching shared objects. Slot 0 is always null. An id with no case returns five
   * nulls, and that is still a non-null array.
   */
  private static Parameters[] getParams(int datatypeid) {
    Parameters[] params = new Parameters[5];
    switch (datatypeid) {
      // Datatype 14 gets a Low/Moderate/High list in slot 1 and a number in slot 2.
      case 14:
        params[1] = Parameters.parseJSON(paramType8);
        params[2] = Parameters.parseJSON(paramType1);
        break;
      case 6:
        params[1] = Parameters.parseJSON(paramType6);
        break;
      case 7:
        params[1] = Parameters.parseJSON(paramType7);
        break;
      case 8:
        params[1] = Parameters.parseJSON(paramType8);
        break;
      case 1:
        params[1] = Parameters.parseJSON(paramType1);
        break;
      case 15:
        params[1] = Parameters.parseJSON(paramType2);
        params[2] = Parameters.parseJSON(paramType1);
        break;
      case 16:
        params[1] = Parameters.parseJSON(paramType0);
        break;
      case 2:
        params[1] = Parameters.parseJSON(paramType2);
        break;
      case 17:
        params[1] = Parameters.parseJSON(paramType17);
        break;
      case 3:
        params[1] = Parameters.parseJSON(paramType3);
        break;
      case 4:
        params[1] = Parameters.parseJSON(paramType4);
        break;
      case 11:
        params[1] = Parameters.parseJSON(paramType11);
        params[2] = Parameters.parseJSON(paramType1);
        break;
      // Datatype 20 is the only one that fills all of slots 1–4: text, number, YES/NO list, text.
      case 20:
        params[1] = Parameters.parseJSON(paramType2);
        params[2] = Parameters.parseJSON(paramType1);
        params[3] = Parameters.parseJSON(paramType0);
        params[4] = Parameters.parseJSON(paramType2);
        break;
    }
    return params;
  }


  /**
   * Returns the raw template JSON for one slot of a datatype. The cases are the same as in
   * getParams, so changes there must be mirrored here. An unmatched datatype or index, including
   * slot 0, returns an empty string, not null.
   */
  public static String getParameter(int datatypeid, int index) {
    switch (datatypeid) {
      case 14:
        if (index == 1)
          return paramType8;
        if (index == 2)
          return paramType1;
        break;
      case 6:
        if (index == 1)
          return paramType6;
        break;
      case 7:
        if (index == 1)
          return paramType7;
        break;
      case 8:
        if (index == 1)
          return paramType8;
        break;
      case 1:
        if (index == 1)
          return paramType1;
        break;
      case 16:
        if (index == 1)
          return paramType0;
        break;
      case 15:
        if (index == 1)
          return paramType2;
        if (index == 2)
          return paramType1;
        break;
      case 2:
        if (index == 1)
          return paramType2;
        break;
      case 17:
        if (index == 1)
          return paramType17;
        break;
      case 3:
        if (index == 1)
          return paramType3;
        break;
      case 4:
        if (index == 1)
          return paramType4;
        break;
      case 11:
        if (index == 1)
          return paramType11;
        if (index == 2)
          return paramType1;
        break;

      case 20:
        if (index == 1)
          return paramType2;
        if (index == 2)
          return paramType1;
        if (index == 3)
          return paramType0;
        if (index == 4)
          return paramType2;
        break;
    }
    return "";
  }

  /**
   * Builds a single display line from every slot that has a readable value, comma-separated and
   * followed by the notes. The span of the last number-type value is coloured. It returns null
   * only when the parameter array itself is null.
   */
  public static UnitValue getUnit2(TrackerActivity symptom) {
    UnitValue u = null;
    String title;
    Parameters[] parms = symptom.getParameters();
    if (parms != null) {
      int posStart = -1, posEnd = -1;
      u = new UnitValue();
      u.id = symptom.getId();
      u.sympId = symptom.getSympId();
      u.unitName = "";
      title = "";
      // Example: slot 1 is a list holding "2" with items Low/Average/High, and slot 2 is a number
      // holding "3". The title becomes "Average, 3" and the colour span covers positions 9 to 10.
      for (int i = 0; i < parms.length; i++) {
        if (parms[i] != null) {
          String value = getParam(parms[i]);
          if (value != null) {
            if (title.length() != 0) {
              title += ", ";
            }
            // posStart is overwritten for each number slot, so only the last number's position is
            // coloured.
            if (parms[i].getType() == 1) {
              posStart = title.length();
              posEnd = posStart + value.length();
            }
            title += value;
          }
        }
      }
      // Notes are appended even when no parameter produced text, and then they make up the whole
      // title.
      if (symptom.getNotes() != null && symptom.getNotes().length() > 0) {
        if (title.length() == 0)
          title += symptom.getNotes();
        else
          title += ", " + symptom.getNotes();
      }
      u.titleSpan = new SpannableString(title);
      // No colour span is added when no number-type slot has a value.
      if (posStart >= 0)
        u.titleSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#B6C622")), posStart, posEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return u;
  }

  /**
   * Turns one parameter into display text. List values are 1-based indexes into the items, so "1"
   * gives the first item. A non-numeric, missing or out-of-range index is swallowed and gives
   * null, as does any type other than 0, 1 or 2.
   */
  private static String getParam(Parameters parameter) {
    String value = null;
    switch (parameter.getType()) {
      case 0:
        try {
          int index = Integer.parseInt(parameter.getValue());
          value = parameter.getItems()[index - 1];
        } catch (Exception e) {

        }
        break;
      case 1:
      case 2:
        value = parameter.getValue();
        break;
    }
    return value;
  }

  /**
   * Reduces a record to one title, count and unit, using the first slot of each type. It tries the
   * list branch, then the number branch, then the text branch. An exception in one branch drops
   * through to the next, and null is returned if all three fail. A symptom with no typed slots
   * gets an empty title, "time(s)" and no count.
   */
  public static UnitValue getUnit(TrackerActivity symptom) {
    UnitValue u = null;
    Parameters[] parms = symptom.getParameters();
    if (parms != null) {
      int listPos = -1;
      int numberPos = -1;
      int textPos = -1;
      for (int i = 0; i < parms.length; i++) {
        if (parms[i] != null) {
          switch (parms[i].getType()) {
            case 0:
              if (listPos < 0) {
                listPos = i;
              }
              break;
            case 1:
              if (numberPos < 0) {
                numberPos = i;
              }
              break;
            case 2:
              if (textPos < 0) {
                textPos = i;
              }
              break;
          }
        }
      }

      u = new UnitValue();
      u.id = symptom.getId();
      u.sympId = symptom.getSympId();

      // When only slot types outside 0–2 exist, the code also takes this branch, because all three
      // positions remain negative.
      if (listPos < 0 && textPos < 0 && numberPos < 0) {//just Symptom
        u.title = "";
        u.unitName = "time(s)";
      } else {
        if (listPos >= 0) {
          // Defaults to the first item when the stored value is not a number.
          int lIndex = 1;
          try {
            lIndex = Integer.parseInt(parms[listPos].getValue());
          } catch (Exception e) {
          }
          try {
            // The list item is the title unless a non-empty text slot exists. The text then
            // replaces the item entirely; getUnit3 combines the two instead.
            u.title = parms[listPos].getItems()[lIndex - 1];
            if (textPos >= 0) {
              String param = parms[textPos].getValue();
              if (param != null && param.length() > 0) {
                u.title = param;
              }
            }
            if (numberPos >= 0) {
              // An empty or missing number counts as 0. A non-numeric one throws here, which
              // abandons the list branch for the number branch below.
              if (parms[numberPos] != null && parms[numberPos].getValue() != null && parms[numberPos].getValue().length() != 0)
                u.count = Double.parseDouble(parms[numberPos].getValue());
              else u.count = 0;
              u.dataType = 1;
              // Uses the unit declared for the number slot, otherwise the first non-empty unit of
              // any slot. If all are empty, unitName stays unset and falls back to "time(s)"
              // below.
              if (symptom.getUnits()[numberPos] == null || symptom.getUnits()[numberPos].length() == 0) {
                for (String n : symptom.getUnits()) {
                  if (n != null && n.length() > 0) {
                    u.unitName = n;//get first non null unit
                    break;
                  }
                }
              } else {
                u.unitName = symptom.getUnits()[numberPos];
              }
            } else {
              // A list with no number slot is counted as one occurrence.
              u.count = 1;
              u.unitName = "time(s)";
            }

            // A literal "null" string is treated like a missing unit, as can happen when a stored
            // value was the text "null".
            if (u.unitName == null || u.unitName.equalsIgnoreCase("null"))
              u.unitName = "time(s)";
            if (u.title == null)
              u.title = "";
            return u;
          } catch (Exception e) {
          }
        }
        if (numberPos >= 0) {
          try {
            // A text slot with a null value makes the title "0". Without a text slot the title is
            // left unset here.
            if (textPos >= 0) {
              if (parms[textPos].getValue() != null)
                u.title = parms[textPos].getValue();
              else
                u.title = "0";
            }
            if (parms[numberPos].getValue() != null)
              try {
                // A non-numeric number keeps the count unchanged and shows the raw text as the
                // title when the title is empty. If the title was never set, the length check
                // throws and the text branch is tried.
                u.count = Double.parseDouble(parms[numberPos].getValue());
              } catch (Exception e) {
                if (u.title.length() <= 0) {
                  u.title = parms[numberPos].getValue();
                }
              }
            u.dataType = 1;
            if (symptom.getUnits()[numberPos] == null || symptom.getUnits()[numberPos].length() <= 0) {
              for (String n : symptom.getUnits()) {
                if (n != null && n.length() > 0) {
                  u.unitName = n;//get first non null unit
                  break;
                }
              }
            } else {
              u.unitName = symptom.getUnits()[numberPos];
            }
            if (u.unitName == null || u.unitName.equalsIgnoreCase("null"))
              u.unitName = "time(s)";
            if (u.title == null || u.title.equalsIgnoreCase("null"))
              u.title = "";
            return u;
          } catch (Exception e) {
          }
        }
        // Text-only fallback, counted as one occurrence.
        if (textPos >= 0) {
          try {
            u.title = parms[textPos].getValue() == null ? "" : parms[textPos].getValue();
            u.count = 1;
            if (symptom.getUnits()[textPos] == null || symptom.getUnits()[textPos].length() <= 0) {
              for (String n : symptom.getUnits()) {
                if (n != null && n.length() > 0) {
                  u.unitName = n;//get first non null unit
                  break;
                }
              }
            } else {
              try {
                // numberPos is normally negative on this path, so the index throws and the unit of
                // the text slot is used instead.
                u.unitName = symptom.getUnits()[numberPos];
              } catch (Exception e) {
                u.unitName = symptom.getUnits()[textPos];
              }
            }
            if (u.unitName == null || u.unitName.equalsIgnoreCase("null") || u.unitName.length() == 0)
              u.unitName = "time(s)";
            if (u.title == null)
              u.title = "";
            return u;
          } catch (Exception e) {
          }
        }
        // Every branch that applies threw, so no UnitValue is returned for a record that has typed
        // slots.
        u = null;
      }
    }
    return u;
  }

  /**
   * Works like getUnit, except that the list branch combines texts rather than replacing the item.
   * The first text slot is prefixed to the list item and a second text slot is appended. Example:
   * text "walk", item "Some", second text "park" give "walk, Some, park".
   */
  public static UnitValue getUnit3(TrackerActivity symptom) {
    UnitValue u = null;
    Parameters[] parms = symptom.getParameters();
    if (parms != null) {
      int listPos = -1;
      int numberPos = -1;
      int textPos = -1;
      int text2Pos = -1;
      for (int i = 0; i < parms.length; i++) {
        if (parms[i] != null) {
          switch (parms[i].getType()) {
            case 0:
              if (listPos < 0) {
                listPos = i;
              }
              break;
            case 1:
              if (numberPos < 0) {
                numberPos = i;
              }
              break;
            case 2:
              if (textPos < 0) {
                textPos = i;
              } else if (text2Pos < 0) {
                text2Pos = i;
              }
              break;
          }
        }
      }

      u = new UnitValue();
      u.id = symptom.getId();
      u.sympId = symptom.getSympId();

      if (listPos < 0 && textPos < 0 && numberPos < 0) {//just Symptom
        u.title = "";
        u.unitName = "time(s)";
      } else {
        if (listPos >= 0) {
          int lIndex = 1;
          try {
            lIndex = Integer.parseInt(parms[listPos].getValue());
          } catch (Exception e) {
          }
          try {
            u.title = parms[listPos].getItems()[lIndex - 1];
            if (textPos >= 0) {
              String param = parms[textPos].getValue();
              if (param != null && param.length() > 0) {
                // An empty list item leaves the text alone instead of producing a trailing comma.
                if (u.title.length() > 0)
                  param = param + ", " + u.title;
                u.title = param;
              }
            }
            if (numberPos >= 0) {
              if (parms[numberPos] != null && parms[numberPos].getValue() != null && parms[numberPos].getValue().length() != 0)
                u.count = Double.parseDouble(parms[numberPos].getValue());
              else u.count = 0;
              u.dataType = 1;
              if (symptom.getUnits()[numberPos] == null || symptom.getUnits()[numberPos].length() == 0) {
                for (String n : symptom.getUnits()) {
                  if (n != null && n.length() > 0) {
                    u.unitName = n;//get first non null unit
                    break;
                  }
                }
              } else {
                u.unitName = symptom.getUnits()[numberPos];
              }
            } else {
              u.count = 1;
              u.unitName = "time(s)";
            }

            // The second text is appended after the count and unit are settled, so it only changes
            // the title.
            if (text2Pos >= 0) {
              String param = parms[text2Pos].getValue();
              if (param != null && param.length() > 0)
                u.title = u.title + ", " + param;
            }
            if (u.unitName == null || u.unitName.equalsIgnoreCase("null"))
              u.unitName = "time(s)";
            if (u.title == null)
              u.title = "";
            return u;
          } catch (Exception e) {
          }
        }
        // The number and text fallbacks below match getUnit; they ignore the second text slot.
        if (numberPos >= 0) {
          try {
            if (textPos >= 0) {
              if (parms[textPos].getValue() != null)
                u.title = parms[textPos].getValue();
              else
                u.title = "0";
            }
            if (parms[numberPos].getValue() != null)
              try {
                u.count = Double.parseDouble(parms[numberPos].getValue());
              } catch (Exception e) {
                if (u.title.length() <= 0) {
                  u.title = parms[numberPos].getValue();
                }
              }
            u.dataType = 1;
            if (symptom.getUnits()[numberPos] == null || symptom.getUnits()[numberPos].length() <= 0) {
              for (String n : symptom.getUnits()) {
                if (n != null && n.length() > 0) {
                  u.unitName = n;//get first non null unit
                  break;
                }
              }
            } else {
              u.unitName = symptom.getUnits()[numberPos];
            }
            if (u.unitName == null || u.unitName.equalsIgnoreCase("null"))
              u.unitName = "time(s)";
            if (u.title == null || u.title.equalsIgnoreCase("null"))
              u.title = "";
            return u;
          } catch (Exception e) {
          }
        }
        if (textPos >= 0) {
          try {
            u.title = parms[textPos].getValue() == null ? "" : parms[textPos].getValue();
            u.count = 1;
            if (symptom.getUnits()[textPos] == null || symptom.getUnits()[textPos].length() <= 0) {
              for (String n : symptom.getUnits()) {
                if (n != null && n.length() > 0) {
                  u.unitName = n;//get first non null unit
                  break;
                }
              }
            } else {
              try {
                u.unitName = symptom.getUnits()[numberPos];
              } catch (Exception e) {
                u.unitName = symptom.getUnits()[textPos];
              }
            }
            if (u.unitName == null || u.unitName.equalsIgnoreCase("null") || u.unitName.length() == 0)
              u.unitName = "time(s)";
            if (u.title == null)
              u.title = "";
            return u;
          } catch (Exception e) {
          }
        }
        u = null;
      }
    }
    return u;
  }
}
