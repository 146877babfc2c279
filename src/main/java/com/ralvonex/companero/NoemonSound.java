/*
 * Generates one short mono effect or voice clip as 16-bit PCM at 22050 Hz, with the same output
 * for the same inputs. synth() seeds itself from a hash of the identity (for voices) or of
 * identity, name and element (for other kinds). It picks the duration by kind and the base pitch
 * by species or element. Two phase accumulators and a harmonic are read through a sine table,
 * noise is added for non-voice kinds, and the result is shaped by an attack/release envelope.
 */
package com.ralvonex.companero;

final class NoemonSound {
    static final int RATE=22050;
    private static final int[] SINE=new int[4096];
    static {
        for(int i=0;i<SINE.length;i++)
            SINE[i]=(int)(StrictMath.sin(Math.PI*2*i/SINE.length)*32767);
    }
    static short[] synth(String identity,String kind,String name,String element){
        boolean voice=kind.startsWith("voice"),impact="impact".equals(kind),combo="combo".equals(kind);
        // Masking to 32 bits keeps the seed non-negative, so every seed%N lands in 0..N-1.
        long seed=(voice?identity:identity+"|"+name+"|"+element).hashCode()&0xffffffffL;
        // The species is the text before the first hyphen, or the whole identity if there is none.
        String species=identity.split("-",2)[0];
        // Durations are 520 ms for voices (11466 frames), 180 impact, 640 combo, 220 dodge and 380
        // for anything else.
        int frames=RATE*(voice?520:impact?180:combo?640:"dodge".equals(kind)?220:380)/1000;
        int base;
        switch(species){
            case "muru":base=180;break;
            case "bisel":base=520;break;
            case "trasto":base=96;break;
            case "nimbo":base=290;break;
            // Unknown species get a base pitch from 160 to 369 Hz.
            default:base=(int)(160+seed%210);
        }
        short[]out=new short[frames];
        // Non-voice kinds discard the species pitch and use the element's base shifted by -50..+50
        // Hz.
        base=voice?base+(int)(seed%23):elementBase(element)+(int)(seed%101)-50;
        // Per-mille note sequences: "hurt" falls, "win" rises, and other voices use seed-varied
        // notes.
        int[]voiceNotes=kind.endsWith("hurt")?new int[]{1000,780,600}
                :kind.endsWith("win")?new int[]{1000,1300,1600}
                :new int[]{1000,1120+(int)((seed%13)*20),850+(int)((seed%7)*33)};
        long p1=0,p2=0,noiseSeed=seed+1;
        int harmonic=voice?("bisel".equals(species)?2:"nimbo".equals(species)?1:
                "trasto".equals(species)?7:3):2+(int)(seed%4);
        int attack=308,release=771;
        for(int i=0;i<frames;i++){
            // Frequency is a per-mille multiplier of base. Voices step through three notes, one per
            // third of the clip, combos rise in four 250‰ steps, impacts fall to 400‰ and other
            // kinds rise to 1800‰.
            int frequency=voice?voiceNotes[Math.min(2,i*3/frames)]
                    :(combo?(i*4/frames*250):(impact?-600:800)*i/frames)
                    +1000;
            // Converts per-mille times base Hz into a 2^32 phase step; e.g. 1000‰ of 520 Hz gives
            // 520*2^32/22050.
            long increment=(long)frequency*base*(1L<<32)/(RATE*1000L);
            p1=(p1+increment)&0xffffffffL;
            // The second oscillator runs at half speed, one octave below.
            p2=(p2+increment/2)&0xffffffffL;
            noiseSeed=(noiseSeed*1664525+1013904223)&0xffffffffL;
            int noise=(int)(noiseSeed>>>16)-32768;
            // Mixes the fundamental, the harmonic multiple and the sub-octave at 64%, 20% and 10%.
            int tone=(SINE[(int)(p1>>>20)]*64+SINE[(int)(((harmonic*p1)&0xffffffffL)>>>20)]*20
                    +SINE[(int)(p2>>>20)]*10)/100;
            if(voice&&"trasto".equals(species))
                tone=(tone*70+(p1<0x80000000L?12000:-12000)*30)/100;
            if(voice&&"nimbo".equals(species))tone=(tone*92+noise*8)/100;
            int level=(frames-i)*32767/frames;
            if(!voice)tone=tone*65/100+(int)(level*((impact?35:10)*(long)noise)/3276700L);
            // Attack is 308 samples (about 14 ms) and release 771 (about 35 ms).
            int envelope=Math.min(32767,Math.min(i*32767/attack,(frames-i)*32767/release));
            if(voice){
                int wobble=SINE[(i*6144/frames)&4095];
                // 1073676289 is 32767², so the squared sine maps the level into 19005..32767,
                // giving three swells over the clip.
                level=19005+(int)((long)(wobble*wobble)*13762/1073676289);
                envelope=(int)((long)level*envelope/32767);
            }else{
                int shape=(int)((long)level*level/32767);
                // Impacts use a fourth-power decay, so they die away faster than other effects.
                if(impact)shape=(int)((long)shape*shape/32767);
                envelope=(int)((long)envelope*shape/32767);
            }
            // Scales the output to about 9000/32767, roughly 27% of full scale.
            out[i]=(short)((long)Math.max(-32767,Math.min(32767,tone))*envelope*9000/(32767*32767));
        }
        return out;
    }
    private static int elementBase(String e){
        switch(e){
            case"fire":return 190;
            case"tide":return 300;
            case"storm":return 720;
            case"nature":return 230;
            case"shadow":return 110;
            case"metal":return 140;
            case"mist":return 360;
            case"air":return 580;
            // Unknown or empty elements use 490 Hz.
            default:return 490;
        }
    }
}
