// A stand-in for the DVR device: NOT the real device, a plain TCP server for trying and testing the
// app on one machine. It speaks the wire format of the project's shared dvr-protocol.md (packet =
// id u16, length u32, payload; big-endian) and serves made-up cameras, recordings and events.
//
// Run (JDK 17 single-file source launch, no dependencies):
//   java stubs/DvrStub.java <port> [--user id:password:rights]... [--channels N] [--version N]
//        [--hn1000] [--data FILE] [--clip FILE] [--fps N]
// Port 0 picks a free port; the LISTENING line tells which. Standard input: "rights <n>".
// Stdout, one flushed line each: LISTENING <port>, RECV <packet name> <fields>, RECV UNKNOWN
// id=0x<hex>, SENT CMD_RIGHTS_NOTIFY rights=<n>, SENT CMD_PB_END_RES, CLOSED.
//
// stubs/clip.h264 was made once with Debian's ffmpeg, from a generated test pattern:
//   ffmpeg -f lavfi -i testsrc=size=320x240:rate=10 -t 2 -c:v libx264 -profile:v baseline -bf 0 -g 10 -pix_fmt yuv420p -f h264 stubs/clip.h264
// (20 frames of 320x240 at 10 fps, one slice a frame, an IDR frame every 10.)
//
// Choices the protocol page leaves open:
// - Packets other than CMD_LOGIN_REQ before a successful login are logged as
//   "RECV <NAME> ignored (not logged in)" and not acted on. A payload shorter than its packet
//   needs is read as if padded with zeros. A packet longer than 1 MiB closes the connection.
// - --user replaces the default admin:1234:7. Rights are not enforced: the app checks them.
// - "rights <n>" on stdin goes to logged-in clients only; later logins get their user's rights.
// - Masks are logged as unsigned decimals. Rec and event lines for channels above --channels are
//   ignored everywhere. Audio (the tone, 20 ms a packet, speed 1) is sent only by an HN1000 unit
//   with audio on: in live for the lowest masked channel, with the wall-clock time; in playback
//   only while it runs forward at speed 1 (not paused, stepping, fast or backward), for the
//   lowest masked channel recorded at the playback time, with the playback time.
// - CMD_LIVE_START_REQ stops playback; CMD_PB_START_REQ stops live.
// - Event search: an event on channel c (1-based) matches if bit c-1 of mask is set, or, for
//   c <= 16, bit c-1 of mask2.
// - Playback: forward at speed n sends the clip's frames n times as often, each frame 1/fps of
//   the clip later in playback time. Backward at speed n sends a key frame n times a second, each
//   1 s earlier. A step (mode 3/4) leaves playback paused: forward, the next frame and +1/fps s;
//   back, an earlier key frame and -1 s. A stretch where no masked channel is recorded is
//   skipped (to the next span's start going forward, the last second of the previous span going
//   back); CMD_PB_END_RES is sent when there is none, and streaming stops until the next start.
//   Control requests after the end are ignored.

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class DvrStub {
    static final int CMD_LOGIN_REQ = 0x1001, CMD_LOGIN_RES = 0x1002, CMD_RIGHTS_NOTIFY = 0x1003,
            CMD_LIVE_START_REQ = 0x2001, CMD_LIVE_STOP_REQ = 0x2002, CMD_CH_MASK_REQ = 0x2003,
            CMD_AUDIO_REQ = 0x2004, CMD_STREAM_DATA = 0x3001,
            CMD_PTZ_REQ = 0x5001, CMD_PTZ_PRESET_REQ = 0x5002, CMD_PTZ_TOUR_REQ = 0x5003,
            CMD_PB_START_REQ = 0x4110, CMD_PB_CONTROL_REQ = 0x4111, CMD_PB_STOP_REQ = 0x4112,
            CMD_PB_END_RES = 0x4114, CMD_PB_REC_DATE_REQ = 0x4130, CMD_PB_REC_DATE_RES = 0x4131,
            CMD_PB_REC_TIME_REQ = 0x4132, CMD_PB_REC_TIME_RES = 0x4133,
            CMD_PB_REC_EVENT_REQ = 0x4134, CMD_PB_REC_EVENT_RES = 0x4135;
    static final int TYPE_JPEG = 0x0101, TYPE_AUDIO = 0x0102, TYPE_H264 = 0x0301;
    static final int JPEG_W = 320, JPEG_H = 240;
    static final long MINUTE = 60_000, DAY = 86_400_000, BACK_STEP = 1000;
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    record User(String password, int rights) {}
    record Span(int ch, long from, long to) {}          // ch 1-based; [from, to) in ms
    record Event(long time, String type, int ch) {}     // ch 1-based

    static final Map<String, User> users = new LinkedHashMap<>();
    static int channels = 4, version = 2, fps = 5;
    static boolean hn1000;
    static final List<Span> spans = new ArrayList<>();
    static final List<Event> events = new ArrayList<>();
    static final List<Client> clients = new CopyOnWriteArrayList<>();

    // The clip, split into access units (one picture each).
    static final List<byte[]> frames = new ArrayList<>();
    static final List<Boolean> isKey = new ArrayList<>();
    static int[] keyFrames;
    static int clipW, clipH;
    static double clipFps = 10;
    static long frameMs;

    static byte[] tone;  // one second of a 440 Hz tone, G.711 mu-law, 8 kHz

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (a.length < 1) usage();
        int port = Integer.parseInt(a[0]);
        String data = "stubs/recordings.txt", clip = "stubs/clip.h264";
        for (int i = 1; i < a.length; i++) {
            switch (a[i]) {
                case "--user" -> {
                    String u = arg(a, ++i);
                    int c1 = u.indexOf(':'), c2 = u.lastIndexOf(':');
                    if (c1 <= 0 || c2 == c1) usage();
                    users.put(u.substring(0, c1), new User(u.substring(c1 + 1, c2), Integer.parseInt(u.substring(c2 + 1))));
                }
                case "--channels" -> channels = Integer.parseInt(arg(a, ++i));
                case "--version" -> version = Integer.parseInt(arg(a, ++i));
                case "--hn1000" -> hn1000 = true;
                case "--data" -> data = arg(a, ++i);
                case "--clip" -> clip = arg(a, ++i);
                case "--fps" -> fps = Integer.parseInt(arg(a, ++i));
                default -> usage();
            }
        }
        if (channels < 1 || channels > 30 || fps < 1 || fps > 60) usage();
        if (users.isEmpty()) users.put("admin", new User("1234", 7));
        loadData(Path.of(data));
        loadClip(Path.of(clip));
        tone = new byte[8000];
        for (int i = 0; i < tone.length; i++)
            tone[i] = muLaw((int) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log("LISTENING " + server.getLocalPort());
        Thread in = new Thread(DvrStub::readStdin, "stdin");
        in.setDaemon(true);
        in.start();
        while (true) {
            Client c = new Client(server.accept());
            Thread t = new Thread(c::readLoop, "client");
            t.setDaemon(true);
            t.start();
        }
    }

    static String arg(String[] a, int i) {
        if (i >= a.length) usage();
        return a[i];
    }

    static void usage() {
        System.err.println("usage: java stubs/DvrStub.java <port> [--user id:password:rights]... [--channels 1..30]"
                + " [--version N] [--hn1000] [--data FILE] [--clip FILE] [--fps N]");
        System.exit(2);
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Standard input: "rights <n>" sets every logged-in client's rights and tells it. */
    static void readStdin() {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = r.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                if (w.length == 2 && w[0].equals("rights") && w[1].matches("-?\\d+")) {
                    for (Client c : clients) c.pushRights(Integer.parseInt(w[1]));
                } else if (!line.isBlank()) {
                    System.err.println("stdin: not understood: " + line);
                }
            }
        } catch (IOException e) {
            // end of stdin leaves the server running
        }
    }

    // ---- time: a local date-time written as if it were GMT, in ms ----

    static long ms(LocalDateTime t) { return t.toEpochSecond(ZoneOffset.UTC) * 1000 + t.getNano() / 1_000_000; }
    static LocalDateTime ldt(long ms) { return LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000), 0, ZoneOffset.UTC); }
    static long nowMs() { return ms(LocalDateTime.now()); }

    /** Six s16 fields (year, month, day, hour, minute, second) as text, as they came. */
    static String fields(ByteBuffer b, int off) {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", b.getShort(off), b.getShort(off + 2),
                b.getShort(off + 4), b.getShort(off + 6), b.getShort(off + 8), b.getShort(off + 10));
    }

    /** The same six fields as a time in ms, or null when they are no valid date-time. */
    static Long time(ByteBuffer b, int off) {
        try {
            return ms(LocalDateTime.of(b.getShort(off), b.getShort(off + 2), b.getShort(off + 4),
                    b.getShort(off + 6), b.getShort(off + 8), b.getShort(off + 10)));
        } catch (DateTimeException e) {
            return null;
        }
    }

    // ---- recording store ----

    static void loadData(Path p) throws IOException {
        DateTimeFormatter minute = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        List<String> lines = Files.readAllLines(p);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+");
            try {
                if (w[0].equals("rec") && w.length == 6) {
                    int ch = Integer.parseInt(w[1]);
                    long from = ms(LocalDateTime.parse(w[2] + " " + w[3], minute));
                    long to = ms(LocalDateTime.parse(w[4] + " " + w[5], minute));
                    if (ch < 1 || to <= from) throw new IllegalArgumentException();
                    if (ch <= channels) spans.add(new Span(ch, from, to));
                } else if (w[0].equals("event") && w.length == 5) {
                    long t = ms(LocalDateTime.parse(w[1] + " " + w[2], FMT));
                    int ch = Integer.parseInt(w[4]);
                    if (ch < 1 || w[3].length() > 7 || !w[3].matches("\\p{Graph}+")) throw new IllegalArgumentException();
                    if (ch <= channels) events.add(new Event(t, w[3], ch));
                } else {
                    throw new IllegalArgumentException();
                }
            } catch (RuntimeException e) {
                System.err.println(p + ":" + (n + 1) + ": bad line: " + lines.get(n));
                System.exit(1);
            }
        }
        events.sort(Comparator.comparingLong(Event::time));
    }

    // ---- the H.264 clip ----

    /** Splits an Annex-B stream into access units: non-VCL NAL units go with the next slice. */
    static void loadClip(Path p) throws IOException {
        byte[] d = Files.readAllBytes(p);
        List<Integer> codeAt = new ArrayList<>(), nalAt = new ArrayList<>();
        for (int i = 0; i + 3 <= d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                codeAt.add(i > 0 && d[i - 1] == 0 ? i - 1 : i);
                nalAt.add(i + 3);
                i += 2;
            }
        }
        int auStart = 0;
        boolean key = false;
        for (int k = 0; k < nalAt.size(); k++) {
            int nal = nalAt.get(k), end = k + 1 < nalAt.size() ? codeAt.get(k + 1) : d.length;
            if (nal >= end) continue;
            int type = d[nal] & 0x1f;
            if (type == 7 && clipW == 0) readSps(Arrays.copyOfRange(d, nal + 1, end));
            if (type == 5) key = true;
            if (type == 1 || type == 5) {
                if (nal + 1 >= end || (d[nal + 1] & 0x80) == 0)   // first_mb_in_slice must be 0
                    throw new IOException(p + ": more than one slice a frame");
                frames.add(Arrays.copyOfRange(d, auStart, end));
                isKey.add(key);
                auStart = end;
                key = false;
            }
        }
        if (frames.isEmpty() || !isKey.get(0) || clipW == 0)
            throw new IOException(p + ": not an H.264 stream starting with SPS and a key frame");
        keyFrames = java.util.stream.IntStream.range(0, frames.size()).filter(isKey::get).toArray();
        frameMs = Math.round(1000 / clipFps);
    }

    /** Reads an H.264 bit string (emulation-prevention bytes removed). */
    static final class Bits {
        final byte[] b;
        int pos;

        Bits(byte[] ebsp) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int i = 0; i < ebsp.length; i++) {
                if (i >= 2 && ebsp[i] == 3 && ebsp[i - 1] == 0 && ebsp[i - 2] == 0) continue;
                o.write(ebsp[i]);
            }
            b = o.toByteArray();
        }

        long u(int n) {
            long v = 0;
            for (int k = 0; k < n; k++, pos++) v = (v << 1) | ((b[pos >> 3] >> (7 - (pos & 7))) & 1);
            return v;
        }

        int ue() {
            int z = 0;
            while (u(1) == 0) z++;
            return (int) ((1L << z) - 1 + u(z));
        }

        int se() {
            int k = ue();
            return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
        }
    }

    /** Takes the picture size and, where the VUI gives it, the frame rate from the SPS. */
    static void readSps(byte[] rbsp) {
        Bits s = new Bits(rbsp);
        int profile = (int) s.u(8);
        s.u(16);                                       // constraint flags, level
        s.ue();                                        // sps id
        int chroma = 1;
        if (List.of(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profile)) {
            chroma = s.ue();
            if (chroma == 3) s.u(1);
            s.ue();
            s.ue();
            s.u(1);
            if (s.u(1) == 1) {                         // scaling matrices: skip them
                for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
                    if (s.u(1) == 0) continue;
                    for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64); j++) {
                        if (next != 0) next = (last + s.se() + 256) % 256;
                        last = next == 0 ? last : next;
                    }
                }
            }
        }
        s.ue();                                        // log2_max_frame_num - 4
        int pocType = s.ue();
        if (pocType == 0) {
            s.ue();
        } else if (pocType == 1) {
            s.u(1);
            s.se();
            s.se();
            for (int i = s.ue(); i > 0; i--) s.se();
        }
        s.ue();                                        // max_num_ref_frames
        s.u(1);
        int wMbs = s.ue() + 1, hUnits = s.ue() + 1;
        int frameMbsOnly = (int) s.u(1);
        if (frameMbsOnly == 0) s.u(1);
        s.u(1);
        int cl = 0, cr = 0, ct = 0, cb = 0;
        if (s.u(1) == 1) {
            cl = s.ue();
            cr = s.ue();
            ct = s.ue();
            cb = s.ue();
        }
        int cropX = chroma == 1 || chroma == 2 ? 2 : 1;
        int cropY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
        clipW = wMbs * 16 - cropX * (cl + cr);
        clipH = (2 - frameMbsOnly) * hUnits * 16 - cropY * (ct + cb);
        if (s.u(1) == 1) {                             // VUI
            if (s.u(1) == 1 && s.u(8) == 255) s.u(32);  // aspect ratio
            if (s.u(1) == 1) s.u(1);                   // overscan
            if (s.u(1) == 1) {                         // video signal type
                s.u(4);
                if (s.u(1) == 1) s.u(24);
            }
            if (s.u(1) == 1) {                         // chroma location
                s.ue();
                s.ue();
            }
            if (s.u(1) == 1) {                         // timing
                long tick = s.u(32), scale = s.u(32);
                if (tick > 0 && scale > 0) clipFps = scale / (2.0 * tick);
            }
        }
    }

    // ---- made-up pictures and sound ----

    static final byte[][] jpegCache = new byte[30][];
    static final long[] jpegSecond = new long[30];

    /** A JPEG for a channel, drawn again only when the second shown on it changes. */
    static byte[] jpeg(int ch, long t) {
        synchronized (jpegCache) {
            if (jpegCache[ch] == null || jpegSecond[ch] != t / 1000) {
                BufferedImage img = new BufferedImage(JPEG_W, JPEG_H, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.getHSBColor((ch * 0.27f) % 1f, 0.6f, 0.7f));
                g.fillRect(0, 0, JPEG_W, JPEG_H);
                try {
                    g.setColor(Color.WHITE);
                    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
                    g.drawString("CH " + (ch + 1), 24, 110);
                    g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
                    g.drawString(FMT.format(ldt(t)), 24, 200);
                } catch (Throwable e) {
                    // no fonts on this machine: the colour alone tells the channels apart
                }
                g.dispose();
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                try {
                    ImageIO.write(img, "jpg", o);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                jpegCache[ch] = o.toByteArray();
                jpegSecond[ch] = t / 1000;
            }
            return jpegCache[ch];
        }
    }

    /** G.711 mu-law compression of one 16-bit PCM sample. */
    static byte muLaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        if (pcm < 0) pcm = -pcm;
        pcm = Math.min(pcm, 32635) + 0x84;
        int exponent = 7;
        for (int bit = 0x4000; (pcm & bit) == 0 && exponent > 0; bit >>= 1) exponent--;
        int mantissa = (pcm >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    // ---- one connection ----

    static final class Client {
        final Socket sock;
        final DataInputStream in;
        final DataOutputStream out;
        volatile boolean closed;
        Thread streamer;

        // state, guarded by this
        boolean loggedIn, live, audio, pb;
        int rights, mask, pbSpeed, audioPos;
        long pbTime, nextLive, nextAudio, nextPb;
        final int[] livePos = new int[32], pbPos = new int[32];   // next clip frame a channel, -1: key frame first

        Client(Socket s) throws IOException {
            sock = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            clients.add(this);
        }

        void readLoop() {
            try {
                while (!closed) {
                    int id = in.readUnsignedShort();
                    long len = in.readInt() & 0xffffffffL;
                    if (len > 1 << 20) break;
                    byte[] p = new byte[(int) len];
                    in.readFully(p);
                    handle(id, ByteBuffer.wrap(Arrays.copyOf(p, Math.max(p.length, 64))));
                }
            } catch (IOException e) {
                // the connection broke or was closed
            } finally {
                close();
                log("CLOSED");
            }
        }

        void close() {
            closed = true;
            clients.remove(this);
            try {
                sock.close();
            } catch (IOException e) {
                // already gone
            }
            synchronized (this) {
                notifyAll();
            }
        }

        void send(int id, byte[] payload) throws IOException {
            synchronized (out) {
                out.writeShort(id);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
        }

        void sendStream(int type, int ch, int picture, int w, int h, int speed, long time, byte[] data) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(20 + data.length);
            b.putShort((short) type).putShort((short) ch).putShort((short) picture).putShort((short) w)
                    .putShort((short) h).putShort((short) speed).putLong(time).put(data);
            send(CMD_STREAM_DATA, b.array());
        }

        void pushRights(int n) {
            synchronized (this) {
                if (!loggedIn) return;
                rights = n;
            }
            try {
                send(CMD_RIGHTS_NOTIFY, ByteBuffer.allocate(2).putShort((short) n).array());
                log("SENT CMD_RIGHTS_NOTIFY rights=" + n);
            } catch (IOException e) {
                close();
            }
        }

        static String name(int id) {
            return switch (id) {
                case CMD_LIVE_START_REQ -> "CMD_LIVE_START_REQ";
                case CMD_LIVE_STOP_REQ -> "CMD_LIVE_STOP_REQ";
                case CMD_CH_MASK_REQ -> "CMD_CH_MASK_REQ";
                case CMD_AUDIO_REQ -> "CMD_AUDIO_REQ";
                case CMD_PTZ_REQ -> "CMD_PTZ_REQ";
                case CMD_PTZ_PRESET_REQ -> "CMD_PTZ_PRESET_REQ";
                case CMD_PTZ_TOUR_REQ -> "CMD_PTZ_TOUR_REQ";
                case CMD_PB_START_REQ -> "CMD_PB_START_REQ";
                case CMD_PB_CONTROL_REQ -> "CMD_PB_CONTROL_REQ";
                case CMD_PB_STOP_REQ -> "CMD_PB_STOP_REQ";
                case CMD_PB_REC_DATE_REQ -> "CMD_PB_REC_DATE_REQ";
                case CMD_PB_REC_TIME_REQ -> "CMD_PB_REC_TIME_REQ";
                case CMD_PB_REC_EVENT_REQ -> "CMD_PB_REC_EVENT_REQ";
                default -> String.format("UNKNOWN id=0x%04x", id);
            };
        }

        void handle(int id, ByteBuffer b) throws IOException {
            if (id == CMD_LOGIN_REQ) {
                login(b);
                return;
            }
            synchronized (this) {
                if (!loggedIn) {
                    log("RECV " + name(id) + " ignored (not logged in)");
                    return;
                }
            }
            switch (id) {
                case CMD_LIVE_START_REQ -> {
                    log("RECV CMD_LIVE_START_REQ");
                    synchronized (this) {
                        live = true;
                        pb = false;
                        Arrays.fill(livePos, -1);
                        nextLive = nextAudio = System.currentTimeMillis();
                        notifyAll();
                    }
                }
                case CMD_LIVE_STOP_REQ -> {
                    log("RECV CMD_LIVE_STOP_REQ");
                    synchronized (this) {
                        live = false;
                    }
                }
                case CMD_CH_MASK_REQ -> {
                    int m = b.getInt(0);
                    log("RECV CMD_CH_MASK_REQ mask=" + Integer.toUnsignedString(m));
                    synchronized (this) {
                        for (int ch = 0; ch < 32; ch++)
                            if ((m & ~mask & (1 << ch)) != 0) livePos[ch] = pbPos[ch] = -1;
                        mask = m;
                        notifyAll();
                    }
                }
                case CMD_AUDIO_REQ -> {
                    boolean on = b.getShort(0) != 0;
                    log("RECV CMD_AUDIO_REQ on=" + (on ? 1 : 0));
                    synchronized (this) {
                        audio = on;
                        nextAudio = System.currentTimeMillis();
                        notifyAll();
                    }
                }
                case CMD_PTZ_REQ -> log("RECV CMD_PTZ_REQ ch=" + b.getShort(0) + " cmd=" + b.getShort(2));
                case CMD_PTZ_PRESET_REQ -> log("RECV CMD_PTZ_PRESET_REQ ch=" + b.getShort(0) + " preset=" + b.getShort(2));
                case CMD_PTZ_TOUR_REQ -> log("RECV CMD_PTZ_TOUR_REQ ch=" + b.getShort(0));
                case CMD_PB_REC_DATE_REQ -> recDate(b.getShort(0), b.getShort(2));
                case CMD_PB_REC_TIME_REQ -> recTime(b.getShort(0), b.getShort(2), b.getShort(4));
                case CMD_PB_REC_EVENT_REQ -> recEvent(b);
                case CMD_PB_START_REQ -> pbStart(b);
                case CMD_PB_CONTROL_REQ -> pbControl(b.getShort(0), b.getShort(2));
                case CMD_PB_STOP_REQ -> {
                    log("RECV CMD_PB_STOP_REQ");
                    synchronized (this) {
                        pb = false;
                    }
                }
                default -> log("RECV " + name(id));
            }
        }

        void login(ByteBuffer b) throws IOException {
            String id = ascii(b, 0), password = ascii(b, 32);
            User u = users.get(id);
            boolean ok = u != null && u.password().equals(password);
            log("RECV CMD_LOGIN_REQ id=" + id + " result=" + (ok ? 0 : 1));
            if (!ok) {
                send(CMD_LOGIN_RES, ByteBuffer.allocate(12).putShort((short) 1).array());
                sock.shutdownOutput();
                close();
                return;
            }
            ByteBuffer r = ByteBuffer.allocate(12 + 32 * channels);
            r.putShort((short) 0).putShort((short) version).putShort((short) channels).putShort((short) u.rights())
                    .putShort((short) (hn1000 ? 1 : 0)).putShort((short) 0);
            for (int ch = 1; ch <= channels; ch++)
                r.put(Arrays.copyOf(("Camera " + ch).getBytes(StandardCharsets.UTF_16BE), 32));
            synchronized (this) {
                loggedIn = true;
                rights = u.rights();
            }
            send(CMD_LOGIN_RES, r.array());
            if (streamer == null) {
                streamer = new Thread(this::streamLoop, "stream");
                streamer.setDaemon(true);
                streamer.start();
            }
        }

        static String ascii(ByteBuffer b, int off) {
            byte[] s = new byte[32];
            b.get(off, s);
            int n = 0;
            while (n < 32 && s[n] != 0) n++;
            return new String(s, 0, n, StandardCharsets.ISO_8859_1);
        }

        // ---- search ----

        void recDate(int year, int month) throws IOException {
            log("RECV CMD_PB_REC_DATE_REQ year=" + year + " month=" + month);
            byte[] days = new byte[31];
            int result = 0;
            try {
                YearMonth ym = YearMonth.of(year, month);
                for (int d = 1; d <= ym.lengthOfMonth(); d++) {
                    long start = ms(ym.atDay(d).atStartOfDay());
                    for (Span s : spans) if (s.from() < start + DAY && s.to() > start) days[d - 1] = 1;
                }
            } catch (DateTimeException e) {
                result = 1;
            }
            send(CMD_PB_REC_DATE_RES, ByteBuffer.allocate(6 + 31).putShort((short) result)
                    .putShort((short) year).putShort((short) month).put(days).array());
        }

        void recTime(int year, int month, int day) throws IOException {
            log("RECV CMD_PB_REC_TIME_REQ year=" + year + " month=" + month + " day=" + day);
            short[] masks = new short[hn1000 ? 2 * 1440 : 1440];   // [block * 1440 + minute]
            int result = 0;
            try {
                long start = ms(LocalDate.of(year, month, day).atStartOfDay());
                for (Span s : spans) {
                    int block = (s.ch() - 1) / 16, bit = (s.ch() - 1) % 16;
                    if (block * 1440 >= masks.length) continue;
                    long first = Math.max(0, Math.floorDiv(s.from() - start, MINUTE));
                    long last = Math.min(1439, Math.floorDiv(s.to() - start - 1, MINUTE));
                    for (long m = first; m <= last; m++) masks[block * 1440 + (int) m] |= (short) (1 << bit);
                }
            } catch (DateTimeException e) {
                result = 1;
            }
            ByteBuffer r = ByteBuffer.allocate(8 + 2 * masks.length);
            r.putShort((short) result).putShort((short) year).putShort((short) month).putShort((short) day);
            for (short m : masks) r.putShort(m);
            send(CMD_PB_REC_TIME_RES, r.array());
        }

        void recEvent(ByteBuffer b) throws IOException {
            int mask = b.getInt(24), mask2 = b.getShort(28) & 0xffff;
            log("RECV CMD_PB_REC_EVENT_REQ from=" + fields(b, 0) + " to=" + fields(b, 12)
                    + " mask=" + Integer.toUnsignedString(mask) + " mask2=" + mask2);
            Long from = time(b, 0), to = time(b, 12);
            List<Event> found = new ArrayList<>();
            for (Event e : events) {
                int bit = 1 << (e.ch() - 1);
                boolean masked = (mask & bit) != 0 || (e.ch() <= 16 && (mask2 & bit) != 0);
                if (from != null && to != null && e.time() >= from && e.time() <= to && masked) found.add(e);
            }
            if (found.isEmpty()) {
                send(CMD_PB_REC_EVENT_RES, ByteBuffer.allocate(10).putShort((short) 1).putShort((short) 0)
                        .putShort((short) 0).putShort((short) 1).putShort((short) 0).array());
                return;
            }
            int packets = (found.size() + 9) / 10;
            for (int seq = 0; seq < packets; seq++) {
                List<Event> part = found.subList(seq * 10, Math.min(found.size(), seq * 10 + 10));
                ByteBuffer r = ByteBuffer.allocate(10 + 22 * part.size());
                r.putShort((short) 0).putShort((short) 0).putShort((short) part.size())
                        .putShort((short) packets).putShort((short) seq);
                for (Event e : part) {
                    LocalDateTime t = ldt(e.time());
                    r.putShort((short) t.getYear()).putShort((short) t.getMonthValue()).putShort((short) t.getDayOfMonth())
                            .putShort((short) t.getHour()).putShort((short) t.getMinute()).putShort((short) t.getSecond());
                    r.put(Arrays.copyOf(e.type().getBytes(StandardCharsets.US_ASCII), 8));   // 7 + pad byte
                    r.putShort((short) e.ch());
                }
                send(CMD_PB_REC_EVENT_RES, r.array());
            }
        }

        // ---- playback (all under this client's lock) ----

        void pbStart(ByteBuffer b) throws IOException {
            int m = b.getInt(12);
            log("RECV CMD_PB_START_REQ time=" + fields(b, 0) + " mask=" + Integer.toUnsignedString(m));
            Long t = time(b, 0);
            synchronized (this) {
                live = false;
                mask = m;
                pb = true;
                pbSpeed = 1;
                Arrays.fill(pbPos, -1);
                pbTime = t == null ? 0 : t;
                if (t == null || !settle(1)) pbEnd();
                nextPb = nextAudio = System.currentTimeMillis();
                notifyAll();
            }
        }

        void pbControl(int mode, int speed) throws IOException {
            log("RECV CMD_PB_CONTROL_REQ mode=" + mode + " speed=" + speed);
            synchronized (this) {
                if (!pb) return;
                int n = Math.max(1, Math.min(6, Math.abs(speed)));
                switch (mode) {
                    case 0 -> pbSpeed = 0;
                    case 1 -> pbSpeed = n;
                    case 2 -> pbSpeed = -n;
                    case 3 -> {
                        pbSpeed = 0;
                        pbForward(101);
                    }
                    case 4 -> {
                        pbSpeed = 0;
                        pbBackward(-101);
                    }
                    default -> { }
                }
                nextPb = nextAudio = System.currentTimeMillis();
                notifyAll();
            }
        }

        boolean masked(int ch1) {
            return ch1 <= channels && (mask & (1 << (ch1 - 1))) != 0;
        }

        boolean recorded(int ch1, long t) {
            for (Span s : spans) if (s.ch() == ch1 && s.from() <= t && t < s.to()) return true;
            return false;
        }

        /** Moves pbTime over a stretch where no masked channel is recorded; false when none is left. */
        boolean settle(int direction) {
            long best = direction > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
            for (Span s : spans) {
                if (!masked(s.ch())) continue;
                if (s.from() <= pbTime && pbTime < s.to()) return true;
                if (direction > 0 && s.from() > pbTime) best = Math.min(best, s.from());
                if (direction < 0 && s.to() <= pbTime) best = Math.max(best, Math.max(s.from(), s.to() - BACK_STEP));
            }
            if (best == Long.MAX_VALUE || best == Long.MIN_VALUE) return false;
            pbTime = best;
            Arrays.fill(pbPos, -1);                    // after a jump, each channel starts on a key frame
            return true;
        }

        void pbEnd() throws IOException {
            pb = false;
            send(CMD_PB_END_RES, new byte[0]);
            log("SENT CMD_PB_END_RES");
        }

        /** Sends the frame at pbTime, then moves on one frame. */
        void pbForward(int speed) throws IOException {
            if (!settle(1)) {
                pbEnd();
                return;
            }
            for (int ch = 0; ch < channels; ch++) {
                if (!masked(ch + 1) || !recorded(ch + 1, pbTime)) {
                    pbPos[ch] = -1;
                    continue;
                }
                int f = Math.max(0, pbPos[ch]);
                sendStream(TYPE_H264, ch, isKey.get(f) ? 0 : 1, clipW, clipH, speed, pbTime, frames.get(f));
                pbPos[ch] = (f + 1) % frames.size();
            }
            pbTime += frameMs;
        }

        /** Moves back one second, then sends a key frame earlier in the clip than the last one shown. */
        void pbBackward(int speed) throws IOException {
            pbTime -= BACK_STEP;
            if (!settle(-1)) {
                pbEnd();
                return;
            }
            for (int ch = 0; ch < channels; ch++) {
                if (!masked(ch + 1) || !recorded(ch + 1, pbTime)) {
                    pbPos[ch] = -1;
                    continue;
                }
                int shown = pbPos[ch] < 0 ? 0 : (pbPos[ch] - 1 + frames.size()) % frames.size();
                int f = keyFrames[keyFrames.length - 1];
                for (int k : keyFrames) if (k < shown) f = k;
                sendStream(TYPE_H264, ch, 0, clipW, clipH, speed, pbTime, frames.get(f));
                pbPos[ch] = (f + 1) % frames.size();
            }
        }

        // ---- the streaming thread ----

        void streamLoop() {
            try {
                synchronized (this) {
                    while (!closed) {
                        long now = System.currentTimeMillis(), next = now + 1000;
                        if (live) {
                            if (now >= nextLive) {
                                sendLive();
                                nextLive = Math.max(nextLive + 1000 / fps, now);
                            }
                            next = Math.min(next, nextLive);
                        }
                        if (pb && pbSpeed != 0) {
                            if (now >= nextPb) {
                                if (pbSpeed > 0) pbForward(pbSpeed);
                                else pbBackward(pbSpeed);
                                long period = pbSpeed > 0 ? frameMs / pbSpeed : BACK_STEP / -pbSpeed;
                                nextPb = Math.max(nextPb + period, now);
                            }
                            if (pb && pbSpeed != 0) next = Math.min(next, nextPb);
                        }
                        int ch = audioChannel();
                        if (ch >= 0) {
                            while (now >= nextAudio) {
                                sendAudio(ch, live ? nowMs() : pbTime);
                                nextAudio = Math.max(nextAudio + 20, now - 200);
                            }
                            next = Math.min(next, nextAudio);
                        }
                        long wait = next - System.currentTimeMillis();
                        if (wait > 0) wait(wait);
                    }
                }
            } catch (IOException | InterruptedException e) {
                close();
            }
        }

        void sendLive() throws IOException {
            long t = nowMs();
            for (int ch = 0; ch < channels; ch++) {
                if ((mask & (1 << ch)) == 0) {
                    livePos[ch] = -1;
                } else if (!hn1000) {
                    sendStream(TYPE_JPEG, ch, 0, JPEG_W, JPEG_H, 1, t, jpeg(ch, t));
                } else {
                    int f = Math.max(0, livePos[ch]);
                    sendStream(TYPE_H264, ch, isKey.get(f) ? 0 : 1, clipW, clipH, 1, t, frames.get(f));
                    livePos[ch] = (f + 1) % frames.size();
                }
            }
        }

        /**
         * The channel (0-based) whose sound is sent now, or -1: in live the lowest masked one, in
         * playback forward at speed 1 the lowest masked one recorded at the playback time.
         */
        int audioChannel() {
            if (!audio || !hn1000) return -1;
            if (live) {
                int ch = Integer.numberOfTrailingZeros(mask);
                return ch < channels ? ch : -1;
            }
            if (pb && pbSpeed == 1)
                for (int ch = 1; ch <= channels; ch++) if (masked(ch) && recorded(ch, pbTime)) return ch - 1;
            return -1;
        }

        /** 20 ms of the tone (160 mu-law bytes) for a channel at a time. */
        void sendAudio(int ch, long time) throws IOException {
            byte[] pcm = new byte[160];
            for (int i = 0; i < pcm.length; i++) pcm[i] = tone[(audioPos + i) % tone.length];
            audioPos = (audioPos + pcm.length) % tone.length;
            sendStream(TYPE_AUDIO, ch, 0, 0, 0, 1, time, pcm);
        }
    }
}
