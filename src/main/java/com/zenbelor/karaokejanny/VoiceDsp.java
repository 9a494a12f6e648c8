/*
 * Processes one stereo sample frame per process() call, mixing a music pair with a voice pair and
 * leaving the result in left and right. The voice goes through gain, tone shaping and a
 * compressor, then feeds an echo line, a comb-and-allpass reverb and a modulated chorus. These are
 * summed with the scaled music and limited at the end. Level and wet settings glide toward their
 * targets a little each sample, and all buffers and positions persist across calls, so each audio
 * stream needs its own instance.
 */
package com.zenbelor.karaokejanny;

/** Procesador PCM en tiempo real: eco, reverberación, coro, ecualizador y compresor. */
public final class VoiceDsp {
    /**
     * process clamps these settings to fixed ranges: music and voice 0–1, gainDb 0–12, reverb,
     * delay and chorus 0–0.6, feedback 0.30–0.83, delayMs 80–1200. eq 1–3 picks a tone mode, and
     * compressor 0 turns compression off.
     */
    public static final class Settings {
        public float music = 1f, voice = 1f, gainDb = 0f, reverb = 0f, delay = 0f,
            feedback = .65f, chorus = 0f; public int eq = 0, compressor = 1; public int delayMs=280;
        public boolean limiter = true;
    }
    public final static int RATE = 44_100;
    /**
     * The right comb buffers are 23 samples longer, so the two channels' reverb tails differ.
     */
    private final float[][] combL = new float[4][], combR = new float[4][];
    private final int[] combPos = new int[4];
    private final float[][][] diffuser = new float[2][2][];
    private final int[] diffuserPos = new int[2];
    /**
     * 88,200 samples is 2 s; the longest delay, 1200 ms, needs 52,920 samples.
     */
    private final float[][] delayLine = new float[2][88_200];
    /**
     * The chorus reads at most 525 samples back, well inside 1024.
     */
    private final float[][] chorusLine = new float[2][1_024];
    private int delayPos, chorusPos;
    private final float[] low = new float[2], mid = new float[2];
    /**
     * Starting previousGainDb at NaN makes the first comparison unequal, so targetGain is computed
     * on the first call.
     */
    private float envelope, previousGainDb = Float.NaN, targetGain = 1f, gain = 1f,
            music = 1f, voice = 1f, wetRoom, wetDelay, wetChorus;
    private boolean initialized;
    private long clock;
    public float left, right;

    public VoiceDsp() {
        int[] comb = {1_557,1_617,1_491,1_422};
        for (int i=0;i<4;i++) { combL[i]=new float[comb[i]]; combR[i]=new float[comb[i]+23]; }
        for (int ch=0; ch<2; ch++) { diffuser[ch][0]=new float[225]; diffuser[ch][1]=new float[556]; }
    }

    /**
     * Because NaN and infinities become 0 before clamping, bound(NaN, 80, 1200) returns 80.
     */
    private static float finite(float v) { return Float.isNaN(v) || Float.isInfinite(v)?0:v; }
    private static float bound(float v, float min, float max) { return Math.max(min,Math.min(max,finite(v))); }

    public void process(float mL, float mR, float vL, float vR, Settings s) {
        float db=bound(s.gainDb,0f,12f);
        // Converts dB to linear only when the value changes; for example 6 dB gives about 1.995.
        if (db != previousGainDb) { targetGain=(float)Math.pow(10.0,db/20f); previousGainDb=db; }
        // The first call sets the smoothed values directly, so output does not fade in from the
        // defaults.
        if (!initialized) { music=bound(s.music,0f,1f); voice=bound(s.voice,0f,1f); gain=targetGain; wetRoom=bound(s.reverb,0f,.6f); wetDelay=bound(s.delay,0f,.6f); wetChorus=bound(s.chorus,0f,.6f); initialized=true; }
        // Each sample closes 0.2% of the remaining gap, which takes about 500 samples (roughly 11
        // ms) to reach 63% of a step.
        gain += (targetGain-gain)*.002f;
        music += (bound(s.music,0f,1f)-music)*.002f; voice += (bound(s.voice,0f,1f)-voice)*.002f;
        wetRoom += (bound(s.reverb,0f,.6f)-wetRoom)*.002f;
        wetDelay += (bound(s.delay,0f,.6f)-wetDelay)*.002f;
        wetChorus += (bound(s.chorus,0f,.6f)-wetChorus)*.002f;
        float inL=tone(finite(vL)*gain,0,s.eq), inR=tone(finite(vR)*gain,1,s.eq);
        float peak=Math.max(Math.abs(inL),Math.abs(inR));
        // Rises fast (0.01 per sample) and falls slowly (0.00025), so the compressor reacts to
        // peaks and releases gently.
        envelope += (peak>envelope?.01f:.00025f)*(peak-envelope);
        float threshold=s.compressor==3?.18f:s.compressor==2?.28f:.45f, ratio=s.compressor==3?5f:s.compressor==2?3f:2f;
        // Divides the excess over the threshold by the ratio: with compressor 2 and envelope 0.5,
        // r=(0.28+0.22/3)/0.5≈0.707.
        if (s.compressor!=0 && envelope>threshold) { float r=(threshold+(envelope-threshold)/ratio)/envelope; inL*=r; inR*=r; }

        // For example, 280 ms gives 12,348 samples.
        int de=(int)(RATE*bound(s.delayMs,80f,1_200f)/1_000f);
        int dr=(delayPos-de+delayLine[0].length)%delayLine[0].length;
        float delL=delayLine[0][dr], delR=delayLine[1][dr];
        // Feedback is fixed at 0.35, and wetDelay scales only new input, so an existing echo tail
        // keeps decaying after the delay is turned to 0.
        delayLine[0][delayPos]=wetDelay*inL+delL*.35f; delayLine[1][delayPos]=wetDelay*inR+delR*.35f;
        delayPos=(delayPos+1)%delayLine[0].length;
        float wetL=0,wetR=0;

        // Reverberación estéreo tipo Freeverb: cuatro peines en paralelo, una
        // desincronización por canal y dos allpass por canal.
        float feedback=bound(s.feedback,.30f,.83f);
        for (int i=0;i<4;i++) {
            int l=combPos[i]%combL[i].length, r=combPos[i]%combR[i].length;
            float a=combL[i][l], b=combR[i][r];
            // Each comb returns its stored sample and stores the new input plus that sample times
            // feedback.
            combL[i][l]=inL*wetRoom+a*feedback; combR[i][r]=inR*wetRoom+b*feedback;
            wetL+=a*.25f; wetR+=b*.25f; combPos[i]++;
        }
        for (int i=0;i<2;i++) {
            int pos=diffuserPos[i]; float a=diffuser[0][i][pos], b=diffuser[1][i][pos];
            diffuser[0][i][pos]=wetL+a*.5f; diffuser[1][i][pos]=wetR+b*.5f;
            // Each stage stores its input plus half the stored sample and outputs stored minus
            // input; the two stages are 225 and 556 samples long.
            wetL=a-wetL; wetR=b-wetR; diffuserPos[i]=(pos+1)%diffuser[0][i].length;
        }

        // A 0.8 Hz sine phase derived from the running sample count.
        double lfo=clock++*2*Math.PI*.8/RATE;
        float chL=inL,chR=inR;
        // The right channel's phase is 0.7 rad ahead; with chorus off the line is still filled, so
        // enabling it does not read stale audio.
        if (wetChorus>1e-5f) { chL=chorus(inL,0,lfo); chR=chorus(inR,1,lfo+.7); }
        else { chorusLine[0][chorusPos]=inL; chorusLine[1][chorusPos]=inR; }
        chorusPos=(chorusPos+1)%chorusLine[0].length;

        float outL=finite(mL)*music,outR=finite(mR)*music;
        // Chorus adds only its difference from the dry voice, scaled by wetChorus; the reverb and
        // echo outputs already carry their wet levels.
        outL+=voice*(inL+wetL+delL+(chL-inL)*wetChorus);
        outR+=voice*(inR+wetR+delR+(chR-inR)*wetChorus);
        // Límite final uniforme.
        float max=Math.max(Math.abs(outL),Math.abs(outR)),scale=s.limiter&&max>.98f?.98f/max:1f;
        left=bound(outL*scale,-1f,1f); right=bound(outR*scale,-1f,1f);
    }

    private float tone(float x,int ch,int eq) {
        // Both filter states update on every call whatever the eq mode: mode 1 gives the band
        // between them ×1.5, mode 2 boosts the content above mid, mode 3 adds 0.45 of low, and
        // other values pass through.
        low[ch]+=(x-low[ch])*.025f; mid[ch]+=(x-mid[ch])*.30f;
        if(eq==1)return(mid[ch]-low[ch])*1.5f; if(eq==2)return x+(x-mid[ch])*.75f;
        if(eq==3)return x+.45f*low[ch]; return x;
    }
    private float chorus(float x,int ch,double phase) {
        chorusLine[ch][chorusPos]=x;
        // Reads 350 ± 175 samples behind the write position, wrapping negative positions back into
        // the ring.
        double position=chorusPos-(350+Math.sin(phase)*175);
        while(position<0)position+=chorusLine[ch].length;
        // A position of 100.4 reads 0.6 of sample 100 plus 0.4 of sample 101.
        int base=(int)position%chorusLine[ch].length; float frac=(float)(position-Math.floor(position));
        return chorusLine[ch][base]*(1-frac)+chorusLine[ch][(base+1)%chorusLine[ch].length]*frac;
    }
}
