"""Writes the placeholder art, frame tables, string tables and tunes into src/main/resources."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def chunk(kind, body):
    return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)


def png(name, w, h, rgb):
    row = b"\0" + bytes(rgb) * w
    write(name + ".png", b"\x89PNG\r\n\x1a\n"
          + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * h))
          + chunk(b"IEND", b""))


def frames(name, sizes, rgb):
    """Frames side by side from x=0; writes name.png and name.bin."""
    xs, x = [], 0
    for w, h in sizes:
        xs.append(x)
        x += w
    n = len(sizes)
    rows = xs + [0] * n + [w for w, h in sizes] + [h for w, h in sizes]
    write(name + ".bin", struct.pack(">h%dh" % (4 * n), n, *rows))
    png(name, x, max(h for w, h in sizes), rgb)


def text(s):
    b = s.encode("ascii")
    return struct.pack(">h", len(b)) + b


def table(strings):
    return struct.pack(">h", len(strings)) + b"".join(text(s) for s in strings)


def vlq(n):
    out = [n & 0x7F]
    while n > 127:
        n >>= 7
        out.insert(0, (n & 0x7F) | 0x80)
    return bytes(out)


def midi(name, notes):
    """Format 0, one track, 96 ticks a quarter; notes are (pitch, ticks)."""
    ev = vlq(0) + b"\xC0\x00"
    for pitch, ticks in notes:
        ev += vlq(0) + bytes([0x90, pitch, 96]) + vlq(ticks) + bytes([0x80, pitch, 0])
    ev += vlq(0) + b"\xFF\x2F\x00"
    write(name + ".mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev)


IMAGES = [  # name, width, height, colour
    ("splash", 128, 160, (0x20, 0x40, 0x80)),
    ("loading", 180, 12, (0x40, 0xA0, 0xE0)),
    ("menu_bars", 40, 16, (0x30, 0x30, 0x60)),
    ("menu_arrows", 24, 6, (0xF0, 0xC0, 0x00)),
    ("menu_logo", 96, 30, (0xE0, 0x60, 0x20)),
    ("menu_flag", 128, 40, (0x10, 0x10, 0x10)),
    ("rooster", 96, 48, (0xC0, 0x40, 0x40)),
    ("rooster_select", 16, 16, (0xFF, 0xFF, 0x80)),
    ("locker", 12, 12, (0x80, 0x80, 0x00)),
    ("player_fast", 40, 30, (0x00, 0x40, 0xFF)),
    ("player_agile", 40, 30, (0xFF, 0x80, 0x00)),
    ("trace", 16, 8, (0x50, 0x50, 0x50)),
    ("road", 64, 16, (0x80, 0x80, 0x80)),
    ("public_tiles", 64, 16, (0x60, 0x80, 0x40)),
    ("objects", 24, 16, (0x00, 0x80, 0x80)),
    ("tree", 16, 32, (0x00, 0x60, 0x00)),
    ("foto", 16, 8, (0xC0, 0xC0, 0xC0)),
    ("start", 48, 8, (0x00, 0x00, 0x00)),
    ("gui_arrows", 48, 12, (0x00, 0xC0, 0x00)),
    ("font_gui_1", 48, 9, (0xF8, 0xF8, 0xF8)),
    ("bonus_icons", 48, 12, (0xFF, 0x00, 0xFF)),
] + [("dust%d" % i, 64, 8, (0xD0 - 8 * i, 0xB0 - 8 * i, 0x80 - 8 * i)) for i in range(9)]

FRAMES = [  # name, frame sizes, colour
    ("wheel", [(6, 6)] * 3, (0x20, 0x20, 0x20)),
    ("margins", [(32, 16)] * 13, (0xFF, 0xFF, 0xFF)),
    ("ramps", [(32, 20)] * 6, (0x8B, 0x5A, 0x2B)),
    ("public_sprite", [(8, 12)] * 6, (0xE0, 0xA0, 0x80)),
    ("gui", [(80, 14), (44, 20), (44, 20), (8, 20), (4, 9), (2, 9)], (0x40, 0x40, 0xA0)),
    ("menu_font_selected", [(7, 10)] * 56, (0xFF, 0xE0, 0x40)),
    ("menu_font_unselected", [(6, 8)] * 56, (0xA0, 0xA0, 0xA0)),
    ("font", [(5, 7)] * 128, (0xF0, 0xF0, 0xE0)),
]

CAPTIONS = ["BACK", "SIMULATOR", "ARCADE", "SOUND SETUP", "GAME SETUP", "INFO", "EXIT", "TRACK",
            "PLAYER", "MUSIC", "VIBRATION", "BONUS", "SOUND", "AI LEVEL", "LAPS", "HELP", "SCORING",
            "ON", "OFF", "EASY", "NORMAL", "HARD", "START", "BACK", "OK"]

HELP = ("Press 2 or UP to accelerate and 8 or DOWN to brake. Steer with 4 or LEFT and 6 or RIGHT. | "
        "In arcade races 5 or FIRE uses the item you carry. Press * to show the map of the track. "
        "The soft keys pause the race. | "
        "Win a simulator race to open the next track and to earn bonuses. "
        "Each arcade track opens one step behind the simulator, so keep winning to ride them all.")

SCORING = ("In arcade races pickups lie on the track. Ride over one to score points and to collect "
           "an item, which you can use with 5 or FIRE. | "
           "The score of each arcade track is kept, so come back later and try to beat it. | "
           "In the simulator there are no pickups. Your best lap on each track is kept as the "
           "track record.")

TRACKS = ["HARBOUR", "FOREST", "DESERT", "VALLEY", "CASTLE"]

os.makedirs(OUT, exist_ok=True)
for name, w, h, rgb in IMAGES:
    png(name, w, h, rgb)
for name, sizes, rgb in FRAMES:
    frames(name, sizes, rgb)
write("lng.bin", table(CAPTIONS) + text(HELP) + text(SCORING))
write("short_messages.bin", table(["ON", "OFF", "PRESS FIRE"]))
write("pause_menu.bin", table(["CONTINUE", "RESTART", "MUSIC", "BONUS", "SOUND", "QUIT RACE"]))
write("arcade_messages.bin", table(["SCORE:", "POINTS", "GOOD RIDING", "WELL DONE", "KEEP IT UP"]))
write("simulator_win_messages.bin", table(["NEXT TRACK OPEN", "YOU WIN", "GREAT RACE", "FIRST PLACE"]))
write("simulator_lose_messages.bin", table(["TRY AGAIN", "SO CLOSE", "NOT THIS TIME", "RIDE FASTER"]))
write("track_names.bin", table([t + s for t in TRACKS for s in ("", " REV")]))
midi("menu", [(p, 96) for p in (60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 65, 62)])
midi("race", [(p, 48) for p in (69, 69, 72, 69, 67, 64, 67, 69, 74, 72, 69, 67, 64, 62, 64, 69)])
