/*
 * Synthesizes a looping backing track as mono 16-bit PCM at 22050 Hz using integer fixed-point
 * arithmetic. score() walks four chords of sixteen eighth-notes each. For every sample it mixes a
 * harp of the three upper chord tones that fades at chord edges, a plucked trumpet line, a
 * decaying bass and, in battle mode, kick, snare and hat built from a fixed-seed noise generator.
 * Because the seed is fixed, every call with the same flag returns the same samples.
 */
package com.ralvonex.companero;

final class NoemonMusic {
    static final int RATE=22050;
    private static final int[] SINE=new int[4096];
    static {
        for(int i=0;i<SINE.length;i++)
            SINE[i]=(int)(StrictMath.sin(Math.PI*2*i/SINE.length)*32767);
    }
    /**
     * The phase is a cycle fraction scaled to 2^32; bits 20..31 index the 4096-entry table, so the
     * phase wraps every 2^32.
     */
    private static int wave(long phase){return SINE[(int)((phase>>>20)&4095L)];}

    static short[] score(boolean battle){
        // One eighth lasts 3197 samples (about 145 ms) in battle and 5292 (240 ms) otherwise, so a
        // loop of 64 eighths runs 204608 or 338688 samples, about 9.3 s or 15.4 s.
        final int eighth=battle?3197:5292;
        final int chord=eighth*16;
        final int length=chord*4;
        short[] out=new short[length];
        int[][] chords={{110,165,220,262},{87,131,175,220},{131,196,262,330},{98,147,196,247}};
        long noiseSeed=17;
        long[][] frequency=new long[4][4];
        for(int c=0;c<4;c++)for(int n=0;n<4;n++)
            frequency[c][n]=(((long)chords[c][n])<<32)/RATE;
        for(int i=0;i<length;i++){
            int beat=i/eighth;
            int section=i/chord;
            int offset=i%eighth;
            int phraseFrame=i%chord;
            int linearDecay=(eighth-offset)*32767/eighth;
            // Squaring the linear ramp gives a curved decay from 32767 down to 0 across each
            // eighth.
            int decay=(int)((long)linearDecay*linearDecay/32767);
            int harp=0;
            for(int n=1;n<4;n++)harp+=wave(i*frequency[section][n])*45/1000;
            // The harp ramps in over the first eighth of each chord and out over its last eighth.
            int harpFade=(int)Math.min(32767,Math.min(
                    phraseFrame*32767L/eighth,(chord-phraseFrame)*32767L/eighth));
            harp=(int)((long)harp*harpFade/32767);
            // The trumpet cycles through chord tones 1..3 by beat and is an octave higher in
            // battle; its phase restarts at each note because it uses the offset.
            long trumpet=wave(offset*frequency[section][1+(beat%3)]*(battle?2:1));
            trumpet=(trumpet+wave(offset*frequency[section][1+(beat%3)]*(battle?2:1)*2)/4)
                    *decay/32767*160/1000;
            // short fade-in at the start of each note
            trumpet=Math.min(198,offset)*trumpet/198;
            long bass=wave(i*frequency[section][0])*90/1000;
            // The bass drops linearly to 65% of its level by the end of each eighth.
            bass=bass*(1000-(offset*350/eighth))/1000;
            long drum=0;
            noiseSeed=(noiseSeed*1664525+1013904223)&0xffffffffL;
            int noise=(int)(noiseSeed>>>16)-32768;
            if(battle){
                // A kick on every fourth eighth, with pitch sweeping from 80 Hz down to 50 Hz over
                // the note.
                if(beat%4==0)
                    drum+=wave(offset*(80L-offset*30L/eighth)*4294967296L/RATE)*240/1000
                            *decay/32767;
                if(beat%8==4)drum+=noise*85L/1000*decay/32767;
                if(beat%2==0)drum+=(noise*25L/1000)*Math.max(0,772-offset)/772;
            }
            // The seam fades in over RATE/40 = 551 samples and out over the last 772, so the loop
            // point starts and ends at silence.
            long seam=Math.min(32767L,Math.min(i*32767L/(RATE/40),(length-1L-i)*32767L/772));
            long mixed=harp+trumpet+bass+drum;
            // Clamped to ±26213, about 80% of full scale, before the seam fade is applied.
            out[i]=(short)(Math.max(-26213,Math.min(26213,mixed))*seam/32767);
        }
        return out;
    }
}
