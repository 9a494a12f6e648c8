/*
 * Reads and writes WAV files with one fixed layout: a 44-byte header followed by 16-bit stereo PCM
 * at 44100 Hz, where one frame is 4 bytes. frames() checks a file and returns its frame count, and
 * header() writes the same layout back, so every output can be read again as an input. edit()
 * checks the selection and the clip, works out the output length for the chosen mode, and sizes
 * the output file. It then streams spans of the source and the clip into the output in 32 KB
 * blocks, writes the header last, and deletes the output on any failure.
 */
package com.zenbelor.karaokejanny;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class PcmEditor {
    /**
     * Polled before each 32 KB block; returning true aborts with an IOException, after which edit
     * deletes the partial output.
     */
    public interface Cancellation { boolean cancelled(); }
    public static final int RATE = 44100;
    /**
     * 1800 s × 44100 gives 79,380,000 frames, or 30 minutes, so the byte counts stay within the
     * header's 32-bit size fields.
     */
    private static final long MAX = 1800L * RATE;
    private PcmEditor() {}

    /**
     * The header must match exactly: a fmt chunk of size 16, format 1, 2 channels, 44100 Hz, byte
     * rate 176400, block align 4, 16 bits, and "data" at offset 36, so any file with extra chunks
     * is rejected.
     */
    public static long frames(File f) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            if (in.length() < 44) throw new IOException("WAV incompleto");
            byte[] h = new byte[44]; in.readFully(h);
            if (!new String(h, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(h, 8, 8, StandardCharsets.US_ASCII).equals("WAVEfmt ")
                    || le(h, 16, 4) != 16 || le(h, 20, 2) != 1 || le(h, 22, 2) != 2
                    || le(h, 24, 4) != RATE || le(h, 28, 4) != RATE * 4L
                    || le(h, 32, 2) != 4 || le(h, 34, 2) != 16
                    || !new String(h, 36, 4, StandardCharsets.US_ASCII).equals("data"))
                throw new IOException("Se requiere WAV PCM16 estéreo de 44100 Hz");
            long data = le(h, 40, 4);
            // For one second of audio, data is 176400, RIFF size is 176436 and the file is 176444
            // bytes, so the method returns 44100; trailing bytes or a partial frame are refused.
            if (data % 4 != 0 || le(h, 4, 4) != data + 36
                    || data != in.length() - 44 || data / 4 > MAX)
                throw new IOException("Tamaño WAV inválido");
            return data / 4;
        }
    }
    private static long le(byte[] h, int o, int n) {
        // Reads n bytes little-endian as an unsigned value; the & 255L stops the sign of each byte
        // from spreading into the higher bits.
        long v = 0; for (int i=0;i<n;i++) v |= (h[o+i] & 255L) << (8*i); return v;
    }
    private static void put(byte[] h, int o, long v, int n) {
        // Writes the low n bytes of v little-endian; any higher bits are dropped.
        for (int i=0;i<n;i++) h[o+i] = (byte)(v >> (8*i));
    }
    /**
     * Seeks to 0 itself, so it can be called after the sample data has been written.
     */
    static void header(RandomAccessFile out, long frames) throws IOException {
        byte[] h = new byte[44];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, h, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, h, 8, 8);
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, h, 36, 4);
        put(h,4,36+frames*4,4); put(h,16,16,4); put(h,20,1,2); put(h,22,2,2);
        put(h,24,RATE,4); put(h,28,RATE*4L,4); put(h,32,4,2); put(h,34,16,2);
        put(h,40,frames*4,4); out.seek(0); out.write(h);
    }
    public static void blank(File out, long frames) throws IOException {
        if (frames <= 0 || frames > MAX) throw new IOException("Duración inválida");
        // Sizes the file to the header plus frames*4 bytes without writing any samples, then
        // writes the header.
        try(RandomAccessFile o=new RandomAccessFile(out,"rw")) { o.setLength(0); o.setLength(44+frames*4); header(o, frames); }
    }
    private static void guard(File source, File out) throws IOException {
        // Compares canonical paths so that a relative or linked spelling of the same file is still
        // refused; otherwise setLength(0) would empty the source before it is read.
        if (source.getCanonicalFile().equals(out.getCanonicalFile()))
            throw new IOException("El original no se sobreescribe");
    }
    private static void copy(RandomAccessFile in, RandomAccessFile out, long from, long count, Cancellation cancel) throws IOException {
        // Only the input is repositioned; the output continues from its current position, so
        // callers seek it first. readFully throws if the input holds fewer bytes.
        in.seek(44+from*4L); byte[] b=new byte[32768]; long left=count*4L;
        while(left>0){ if(cancel.cancelled()) throw new IOException("Edición cancelada"); int n=(int)Math.min(left,b.length); in.readFully(b,0,n); out.write(b,0,n); left-=n; }
    }
    public static void edit(File source, File clip, File out, String mode,
            long s, long e, long at, float vol, Cancellation cancel) throws IOException {
        guard(source,out); if(clip!=null) guard(clip,out);
        long f=frames(source), cf=clip==null?0:frames(clip);
        // These modes read the [s, e) selection, with e exclusive; insert and mix use at instead.
        boolean needsRange=mode.equals("copy")||mode.equals("silence")||
                mode.equals("delete")||mode.equals("trim")||mode.equals("replace");
        if(needsRange&&(s<0||e<=s||e>f)) throw new IOException("Selección fuera del audio");
        // vol only matters for mix and at only for insert and mix, but both are checked for every
        // mode.
        if(at<0||at>MAX||Float.isNaN(vol)||Float.isInfinite(vol)||vol<0||vol>1)
            throw new IOException("Destino o volumen inválidos");
        if((mode.equals("insert")||mode.equals("mix")||mode.equals("replace"))&&cf==0)
            throw new IOException("Portapapeles vacío");
        long out_f;
        // With f=1000, s=200, e=300, cf=50 and at=1200: delete gives 900, replace 950, insert
        // max(1000,1200)+50=1250, and mix max(1000,1250)=1250.
        switch(mode){case"copy":case"trim":out_f=e-s;break;case"silence":out_f=f;break;
            case"delete":out_f=f-(e-s);break;case"insert":out_f=Math.max(f,at)+cf;break;
            case"mix":out_f=Math.max(f,at+cf);break;
            case"replace":out_f=f-(e-s)+cf;break;
            default:throw new IOException("Operación no válida");}
        // Deleting from 0 to f is the only case that reaches zero here.
        if(out_f<=0) throw new IOException("Usa eliminar dejando silencio para borrar todo el audio");
        if(out_f>MAX) throw new IOException("La edición supera 30 minutos");
        // On any IOException or RuntimeException inside this block, the output file is deleted and
        // the error is rethrown.
        try(RandomAccessFile in=new RandomAccessFile(source,"r");
            RandomAccessFile o=new RandomAccessFile(out,"rw")){
            // Truncating first keeps old bytes of an existing output from being reused; the
            // position then sits just past the header.
            o.setLength(0); o.setLength(44+out_f*4); o.seek(44);
            switch(mode){case"copy": case"trim": copy(in,o,s,out_f,cancel);break;
                // The selection stays as the zeros left by setLength.
                case"silence": copy(in,o,0,s,cancel);o.seek(44+e*4);copy(in,o,e,f-e,cancel);break;
                case"delete": copy(in,o,0,s,cancel);copy(in,o,e,f-e,cancel);break;
                // When at > f, frames f..at are never written and stay as setLength left them, and
                // the source tail after the clip is then 0 frames long.
                case"insert": copy(in,o,0,Math.min(at,f),cancel);o.seek(44+at*4);
                    try(RandomAccessFile c=new RandomAccessFile(clip,"r"))
                    {copy(c,o,0,cf,cancel);}
                    copy(in,o,Math.min(at,f),Math.max(0,f-at),cancel);break;
                case"replace": copy(in,o,0,s,cancel);
                    try(RandomAccessFile c=new RandomAccessFile(clip,"r"))
                    {copy(c,o,0,cf,cancel);}
                    // The clip takes the place of the selection whatever its length, so the audio
                    // after it shifts by cf-(e-s) frames.
                    copy(in,o,e,f-e,cancel);break;
                // Sums the source and the volume-scaled clip in blocks of 8192 frames across all
                // out_f frames.
                case"mix": try(RandomAccessFile c=new RandomAccessFile(clip,"r")){
                    byte[] a=new byte[32768],b=new byte[32768];
                    for(long pos=0;pos<out_f;){ if(cancel.cancelled())
                        throw new IOException("Edición cancelada");
                        // Both buffers are cleared so that frames past the source end, or outside
                        // the clip, count as silence.
                        int n=(int)Math.min(a.length/4,out_f-pos); Arrays.fill(a,(byte)0);Arrays.fill(b,(byte)0);
                        // The number of source frames that still exist in this block; it is 0 once
                        // pos ≥ f.
                        int frames=(int)Math.min(n,Math.max(0,f-pos));
                        if(frames>0){in.seek(44+pos*4);in.readFully(a,0,frames*4);}
                        // The clip's overlap with this block is [fr, to), placed at offset fr-pos
                        // inside b.
                        long fr=Math.max(pos,at),to=Math.min(pos+n,at+cf);
                        if(to>fr){c.seek(44+(fr-at)*4);c.readFully(b,(int)(fr-pos)*4,
                            (int)(to-fr)*4);}
                        // The short cast turns each unsigned 16-bit read back into a signed
                        // sample.
                        for(int x=0;x<n*4;x+=4){float l=(short)le(a,x,2)+(short)le(b,x,2)*vol,
                            r=(short)le(a,x+2,2)+(short)le(b,x+2,2)*vol;
                            float p=Math.max(Math.abs(l),Math.abs(r));
                            // Both channels are scaled by the same factor to keep the stereo
                            // balance: l=40000 and r=20000 give sc≈0.8028, which yields 32112 and
                            // 16056.
                            float sc=p>32112f?32112f/p:1f;
                            put(a,x,Math.round(l*sc),2);put(a,x+2,Math.round(r*sc),2);}
                        o.write(a,0,n*4);pos+=n;} } break; }
            // Writing the header after the data records out_f as the final size.
            header(o,out_f);
        } catch(IOException|RuntimeException x){out.delete();throw x;}
    }
}
