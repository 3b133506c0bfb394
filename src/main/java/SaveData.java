/*
 * Keeps one player record in a record store. The constructor opens or creates the store and fills
 * the public fields from the first enumerated record. If any step of that read throws, for example
 * on an empty store, it writes the current field values as a new record with a fresh versionCode.
 * save merges new results into the fields and rewrites record 1 in the same field order. Write
 * errors are swallowed, so a failed save changes only the in-memory fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps one record in the RMS store named storeName+"DesertRider". The field order must stay the
 * same in the constructor's read, its default write, and save.
 */
public final class SaveData {
public short stage=1;
	public short maxStage=1;
	/**
	 * scores[0] keeps the highest score passed to save, scores[1] the latest one.
	 */
	public int[] scores = {0,0};
	/**
	 * Six-digit strings read as three two-digit fields; all nines is the unset value that any
	 * smaller time beats.
	 */
	public String[] bestTimes = {"999999","999999","999999","999999","999999"};
	public String totalTime = "000000";
	public String storeName = "";
	public String uid="";
	public String phoneNumber="";
	public String password="";
	/**
	 * Written as 0 when the record is created; only save stores a caller's value.
	 */
	public short uploaded;
	public String versionCode="";
	public int rankSum=0; 
	public int bonus = 0;
	
 public SaveData(String storeName_, String uid_){
		        storeName = storeName_;
        // An empty uid_ keeps the default empty uid.
        if(!uid_.equals(""))
			uid = uid_;

		int counter=0;

		RecordStore recordStore = null;

		try{
			// The true argument creates a missing store; reading a fresh, empty store then throws
			// and control moves to the default-writing catch.
			recordStore = RecordStore.openRecordStore(storeName + "DesertRider", true);
			RecordEnumeration recordEnumerator = recordStore.enumerateRecords(null,null, true);

            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recordEnumerator.nextRecordId()));
            DataInputStream dataStream = new DataInputStream(bais);

			scores[counter++]=dataStream.readInt();
			scores[counter++]=dataStream.readInt();
			totalTime = dataStream.readUTF();
			rankSum = dataStream.readInt();
			bonus = dataStream.readInt();
			for(counter=0;counter<=4;counter++)
			  bestTimes[counter]=dataStream.readUTF();
			stage=dataStream.readShort();
			maxStage=dataStream.readShort();
			uploaded=dataStream.readShort();
			versionCode=dataStream.readUTF();
			uid=dataStream.readUTF();
			phoneNumber=dataStream.readUTF();
			password=dataStream.readUTF();

			recordStore.closeRecordStore();
		} catch(Exception noRecord){
			try{

        			ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(dataBytes);
			
			dataStream.writeInt(scores[0]);
			dataStream.writeInt(scores[1]);
			dataStream.writeUTF(totalTime);
			dataStream.writeInt(rankSum);

			dataStream.writeInt(bonus);

			for(counter=0;counter<=4;counter++)
				dataStream.writeUTF(bestTimes[counter]);
			dataStream.writeShort(stage);
			dataStream.writeShort(maxStage);
			dataStream.writeShort(0);
			// The versionCode is set only when the record is created. save writes it back
			// unchanged.
			versionCode=(new Date().getTime())+"";
			dataStream.writeUTF(versionCode);
			dataStream.writeUTF(uid);
			dataStream.writeUTF(phoneNumber);
			dataStream.writeUTF(password);
			dataStream.flush();
			dataStream.close();

			byte[] dataByteArray = dataBytes.toByteArray();
			// In a newly created store the first record gets ID 1, the ID that save overwrites.
			recordStore.addRecord(dataByteArray,0,dataByteArray.length);
		
			} catch(Exception ee){
			}
		} finally{
			if(recordStore!=null)		
				try{
				recordStore.closeRecordStore();
				} catch(Exception ee){}
		}
	}

    public void save(int score_, String totalTime_,int rankSum_,int bonus_, String[] bestTimes_,int stage_,int maxStage_,int uploaded_,String uid_,String phoneNumber_,String password_){
		int counter;
        
		// Copies the first new time that beats its stored slot, comparing the first, middle and
		// last two-digit fields in turn; setting counter to 5 ends the loop, so at most one slot
		// changes per call. Example: "010203" against "010510" ties at 01, then 02 < 05, so it is
		// copied. Each string must be numeric and at least four characters long, or substring or
		// parseInt throws out of save.
		for(counter=0;counter<=4;counter++)
        if(Integer.parseInt(bestTimes_[counter].substring(0, 2)) < Integer.parseInt(bestTimes[counter].substring(0, 2))) {
			bestTimes[counter] = bestTimes_[counter];
			counter = 5;
		} else if(Integer.parseInt(bestTimes_[counter].substring(0, 2)) == Integer.parseInt(bestTimes[counter].substring(0, 2))) {
			if(Integer.parseInt(bestTimes_[counter].substring(2, 4)) < Integer.parseInt(bestTimes[counter].substring(2, 4))) {
				bestTimes[counter] = bestTimes_[counter];
				counter = 5;
			} else if(Integer.parseInt(bestTimes_[counter].substring(2, 4)) == Integer.parseInt(bestTimes[counter].substring(2, 4)) && Integer.parseInt(bestTimes_[counter].substring(4)) < Integer.parseInt(bestTimes[counter].substring(4))) {
				bestTimes[counter] = bestTimes_[counter];
				counter = 5;
			}
		}

		// Only this assignment is conditional. scores[1] and totalTime always take the latest run.
		if(score_ > scores[0])
			scores[0] = score_;

			scores[1] = score_;

			totalTime = totalTime_;

		rankSum=rankSum_;

		bonus = bonus_;
		// Going through a string throws NumberFormatException when the int is outside the short
		// range.
		stage=Short.parseShort(""+stage_);
		maxStage=Short.parseShort(""+maxStage_);
		uploaded=Short.parseShort(""+uploaded_);
		uid=uid_;
		phoneNumber=phoneNumber_;
		password=password_;

		RecordStore recordStore= null;
		try{
       
			recordStore = RecordStore.openRecordStore(storeName + "DesertRider", true);
          
			ByteArrayOutputStream dataByteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream= new DataOutputStream(dataByteStream);
            dataStream.writeInt(scores[0]);
            dataStream.writeInt(scores[1]);
			dataStream.writeUTF(totalTime);
			dataStream.writeInt(rankSum);

			dataStream.writeInt(bonus);

			for(counter=0;counter<=4;counter++)
				dataStream.writeUTF(bestTimes[counter]);
			dataStream.writeShort(stage);
			dataStream.writeShort(maxStage);
			dataStream.writeShort(uploaded);
			dataStream.writeUTF(versionCode);
			dataStream.writeUTF(uid);
			dataStream.writeUTF(phoneNumber);
			dataStream.writeUTF(password);
			dataStream.flush();
			dataStream.close();

			byte[] dataArray = dataByteStream.toByteArray();
		
			// Only record ID 1 is rewritten; if it does not exist the exception is swallowed and
			// nothing is stored.
			recordStore.setRecord(1,dataArray,0,dataArray.length);
		} catch(Exception ee){
          
		} finally{
			if(recordStore!=null)		
				try{
				recordStore.closeRecordStore();
				} catch(Exception ee){}
			}

		
    
    }
}
