/*
 * Models an FM station as a frequency, a preset slot, a stereo flag and an RDS record. The
 * constructor always creates the RDS object, so rds is non-null after construction. clone builds a
 * new station that carries over the frequency, the stereo flag and every RDS value.
 */
package com.motorola.cmp.common.model;

import com.pelvazo.common.model.Song;

import java.io.Serializable;

public class FMStation implements Serializable {
	public int freq;
	public int preset_slot;
	public RDS rds;
	public boolean isStereo;
	
	/**
	 * Non-static inner class, so each RDS is created through an FMStation and keeps a reference to
	 * it.
	 */
	public class RDS implements Serializable {
        public String ps;
        public String rtplus;
        public String rt;
        public int pty;
        public int pi;
        
        /**
         * Leaves the same null/zero state that a freshly created RDS has.
         */
        public void clearRDS() {
            ps = null;
            rtplus = null;
            rt = null;
            pty = 0;
            pi = 0;
        }
        
        public Song getSong() {
            return null;
        }
    }

	
	public FMStation(int frequency) {
		freq = frequency;
        rds = new RDS();
	}
	
    @Override
    public FMStation clone() {
        FMStation rv = new FMStation(freq);
        rv.isStereo = isStereo;
        // The copy gets its own RDS object holding the same values.
        rv.rds.ps = rds.ps;
        rv.rds.rtplus = rds.rtplus;
        rv.rds.rt = rds.rt;
        rv.rds.pty = rds.pty;
        rv.rds.pi = rds.pi;
        return rv;
    }

}
