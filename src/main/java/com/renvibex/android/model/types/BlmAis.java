/*
 * Holds one ship's AIS record on top of the id, type and position inherited from BlmObject, and
 * converts it to and from separated text. unserialize reads a full '@' record, parseTrack reads a
 * '|' track line, and toTrackPointInfo with unserializeTrackPointInfo write and read a compact
 * track point. imageName and trackPointImageName turn ship type and heading into icon file names,
 * snapping the angle with imageDegree. Parsers overwrite fields in place, so a refilled instance
 * keeps any values the new text does not carry.
 */
package com.renvibex.android.model.types;

import android.util.Log;

import com.renvibex.android.model.impls.BlmUtilsImpl;
import com.renvibex.android.model.utils.BlmObjectType;
import com.renvibex.android.model.utils.Tokens;

import org.apache.commons.lang3.StringUtils;

public class BlmAis extends BlmObject{
	public String name;
	public int imo;
	public String callsign;
	public int stype;
	public int length;
	public int width;
	public String flag;
	public String destPort;
	public int dwt;
	public int eta;
	public int speed;
	public int course;
    /**
     * Stays 0 unless set or parsed. imageName uses it whenever it is below 360, so the default 0
     * points the icon at 0 regardless of course.
     */
    public int truehead;
	public int srcid;
	/**
	 * Held as a long, but every parser here fills it with Integer.parseInt, so text beyond the int
	 * range fails to parse.
	 */
	public long time;
	public int status;

    public int getTruehead() {
        return truehead;
    }

    public void setTruehead(int truehead) {
        this.truehead = truehead;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImo() {
        return imo;
    }

    public void setImo(int imo) {
        this.imo = imo;
    }

    public String getCallsign() {
        return callsign;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public int getStype() {
        return stype;
    }

    public void setStype(int stype) {
        this.stype = stype;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getDestPort() {
        return destPort;
    }

    public void setDestPort(String destPort) {
        this.destPort = destPort;
    }

    public int getEta() {
        return eta;
    }

    public void setEta(int eta) {
        this.eta = eta;
    }

    public int getDwt() {
        return dwt;
    }

    public void setDwt(int dwt) {
        this.dwt = dwt;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getCourse() {
        return course;
    }

    public void setCourse(int course) {
        this.course = course;
    }

    public int getSrcid() {
        return srcid;
    }

    public void setSrcid(int srcid) {
        this.srcid = srcid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
	final String serialize() {
		// Writes 19 fields, starting with type and id and ending with callsign and srcid. Floats
		// use %f with six decimals, and truehead is not written.
		return String.format("%d@%s@%d@%f@%f@%d@%s@%d@%d@%d@%d@%s@%s@%d@%d@%d@%d@%s@%d", this.type, this.id, this.time, this.longitude, this.latitude, this.course, 
				this.name, this.stype, this.imo, this.status, this.speed, this.destPort, this.flag, this.dwt, this.eta, this.length, this.width, this.callsign, this.srcid);
	}

	@Override
	public boolean unserialize(String info) {
		Tokens tks = BlmUtilsImpl.blm_str_split(info, "@");
		// Fewer than 18 tokens rejects the record, and any extra tokens are ignored.
		if (tks.size() < 18)
			return false;
		
		// Fields are assigned one at a time, so a parse failure partway through leaves the earlier
		// fields updated and the later ones unchanged before false is returned.
		try {
			id = tks.get(0);
			time = Integer.parseInt(tks.get(1));
			longitude = Float.parseFloat(tks.get(2));
			latitude = Float.parseFloat(tks.get(3));
            // field 4 holds "course" or "course_truehead"
            String [] items = StringUtils.split(tks.get(4), "_");
            // For example, "90_45" gives course 90 and truehead 45. "90" sets only course and
            // keeps the old truehead, and an empty token changes neither field.
            if( items.length == 2 )
            {
                course = Integer.parseInt(items[0]);
                truehead = Integer.parseInt(items[1]);
            }
            else if( items.length == 1 )
            {
                course = Integer.parseInt(items[0]);
            }
			name = tks.get(5);
			stype = Integer.parseInt(tks.get(6));
			imo = Integer.parseInt(tks.get(7));
			status = Integer.parseInt(tks.get(8));
			speed = Integer.parseInt(tks.get(9));
			destPort = tks.get(10);
			flag = tks.get(11);
			dwt = Integer.parseInt(tks.get(12));
			eta = Integer.parseInt(tks.get(13));
			length = Integer.parseInt(tks.get(14));
			width = Integer.parseInt(tks.get(15));
			callsign = tks.get(16);
			srcid = Integer.parseInt(tks.get(17));
			return true;
		} catch ( Exception e ) {
			// id and name may still hold values from before this call if parsing failed early.
			Log.i("[ais parse exception]", id + " " + name);
		}
		
		return false;
	}

	public boolean parseTrack(String info) {
		Tokens tks  = BlmUtilsImpl.blm_str_split(info, "|");
		// Exactly 13 tokens are required. Tokens 0, 7, 9, 10 and 11 are skipped, and parse errors
		// throw to the caller because nothing is caught here.
		if (tks.size() != 13)
			return false;
		longitude = Float.parseFloat(tks.get(1));
		latitude = Float.parseFloat(tks.get(2));
		time = Integer.parseInt(tks.get(3));
		course = Integer.parseInt(tks.get(4));
		// Speed may be fractional in this format and is truncated; for example, "12.7" becomes 12.
		speed = (int)Double.parseDouble(tks.get(5));
		destPort = tks.get(6);
		eta = Integer.parseInt(tks.get(8));
		status = Integer.parseInt(tks.get(12));
		return true;
	}
	
	final String toTrackPointInfo() {
		// Writes the 10 '@' fields that unserializeTrackPointInfo reads back: the track type, the
		// literal "track", then time, position, course, status, speed, destPort and eta.
		return String.format("%d@track@%d@%f@%f@%d@%d@%d@%s@%d",
				BlmObjectType.BLM_TYPE_TRACK_POINT, time, longitude, latitude, course, status, speed, destPort, eta);
	}
	
	boolean unserializeTrackPointInfo(String info) {
		Tokens tks = BlmUtilsImpl.blm_str_split(info, "@");
		// Tokens 0 and 1, the type and the literal "track", are not checked. A bad number throws
		// instead of returning false.
		if (tks.size() != 10)
			return false;
		time = Integer.parseInt(tks.get(2));
		longitude = Float.parseFloat(tks.get(3));
		latitude = Float.parseFloat(tks.get(4));
		course = Integer.parseInt(tks.get(5));
		status = Integer.parseInt(tks.get(6));
		speed = Integer.parseInt(tks.get(7));
		destPort = tks.get(8);
		eta = Integer.parseInt(tks.get(9));
		return true;
	}
	
	public String trackPointImageName() {
		// course is divided by 10 before snapping. For example, 3550 becomes 355, snaps to 360 and
		// is written as 0, giving track_0.png.
		int course = this.course / 10;
		int img_dir = imageDegree(course);
		if (img_dir == 360)
			img_dir = 0;
		return String.format("track_%d.png", img_dir);
	}

	@Override
	String display() {
		return "";
	}

	public String imageName() {
		// The tens of stype pick the icon group, and anything outside 3 to 9 falls back to 9. For
		// example, stype 70 gives 7 and stype 25 gives 9.
		int img_type = stype / 10;
		int img_dir =0;
		if (img_type < 3 || img_type > 9)
			img_type = 9;
        // truehead is used as is when it is below 360; otherwise course divided by 10 is used. For
        // example, truehead 400 with course 1234 gives 123, which snaps to 120, so stype 70 yields
        // 7_120.png.
        img_dir = truehead < 360 ? truehead : course / 10;
        img_dir = imageDegree(img_dir);
		if (img_dir == 360)
			img_dir = 0;
		return String.format("%d_%d.png", img_type, img_dir);
	}

	// snaps a course to the nearest multiple of 15 degrees (0..360)
	static int imageDegree(int course) {
		// The table holds 25 steps from 0 to 360, and the scan keeps the first smallest distance.
		// Whole-number inputs cannot tie, so 352 gives 345 (distance 7 versus 8) and 353 gives
		// 360. Negative input snaps to 0 and input above 360 snaps to 360.
		final int cnt = 25;
		int[] coms = new int[cnt];
		coms[0] = 0;
		coms[1] =   15;
		coms[2] =   30;
		coms[3] =   45;
		coms[4] =   60;
		coms[5] =   75;
		coms[6] =   90;
		coms[7] =  105;
		coms[8] =  120;
		coms[9] =  135;
		coms[10] =  150;
		coms[11] =  165;
		coms[12] =  180;
		coms[13] =  195;
		coms[14] =  210;
		coms[15] =  225;
		coms[16] =  240;
		coms[17] =  255;
		coms[18] =  270;
		coms[19] =  285;
		coms[20] =  300;
		coms[21] =  315;
		coms[22] =  330;
		coms[23] =  345;
		coms[24] =  360;
		int nearest = 0, minDiff = Math.abs(course - coms[0]);
		for (int i = 1; i < cnt; i ++)
			if (Math.abs(course - coms[i]) < minDiff) {
				nearest = i;
				minDiff = Math.abs(course - coms[i]);
			}
		return coms[nearest];
	}

}
