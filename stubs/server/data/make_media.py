#!/usr/bin/env python3
# Replacement server data (not app code): makes the small media files, the torrent seed, the posters and
# the update file under stubs/server/data/ deterministically. Run from this folder: python3 make_media.py
import hashlib, json, os, struct, zlib

def box(kind, payload): return struct.pack(">I", 8 + len(payload)) + kind + payload

def mp4(seconds, size):
    ftyp = box(b"ftyp", b"isom" + struct.pack(">I", 512) + b"isomiso2mp41")
    mvhd = box(b"mvhd", struct.pack(">IIIII", 0, 0, 0, 1000, seconds * 1000) + struct.pack(">IH", 0x00010000, 0x0100)
               + b"\0" * 10 + struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000) + b"\0" * 24 + struct.pack(">I", 2))
    head = ftyp + box(b"moov", mvhd)
    return head + struct.pack(">I", size - len(head)) + b"mdat" + b"\0" * (size - len(head) - 8)

def ebml(id_bytes, payload):
    n = len(payload)
    return id_bytes + bytes([0x01]) + n.to_bytes(7, "big") + payload

def mkv(seconds, size):
    header = ebml(b"\x1a\x45\xdf\xa3", ebml(b"\x42\x86", b"\x01") + ebml(b"\x42\xf7", b"\x01") + ebml(b"\x42\x82", b"matroska")
                  + ebml(b"\x42\x87", b"\x04") + ebml(b"\x42\x85", b"\x02"))
    info = ebml(b"\x15\x49\xa9\x66", ebml(b"\x2a\xd7\xb1", (1000000).to_bytes(3, "big")) + ebml(b"\x44\x89", struct.pack(">d", seconds * 1000.0))
                + ebml(b"\x4d\x80", b"streamforge-stub") + ebml(b"\x57\x41", b"make_media.py"))
    void = size - len(header) - 12 - len(info) - 9
    return header + ebml(b"\x18\x53\x80\x67", info + ebml(b"\xec", b"\0" * void))

def png(w, h, color, shape):
    rows = b""
    for y in range(h):
        row = b"\0"
        for x in range(w):
            inside = ((x - w / 2) ** 2 + (y - h / 2) ** 2 < (w / 3) ** 2) if shape == "circle" else (w / 5 < x < 4 * w / 5 and h / 4 < y < 3 * h / 4)
            row += bytes(color) if inside else b"\x20\x20\x28"
        rows += row
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")

def bencode(v):
    if isinstance(v, int): return b"i%de" % v
    if isinstance(v, bytes): return b"%d:%s" % (len(v), v)
    if isinstance(v, str): return bencode(v.encode())
    if isinstance(v, dict): return b"d" + b"".join(bencode(k) + bencode(v[k]) for k in sorted(v)) + b"e"
    raise TypeError(v)

def write(path, data):
    os.makedirs(os.path.dirname(path) or ".", exist_ok=True)
    open(path, "wb").write(data)

# Ten minutes long (so a resume point is kept) and over the 256 KiB OfflineDownloadManager takes as a playable video.
write("media/sample-720p.mp4", mp4(600, 320 * 1024))
write("media/sample-1080p.mkv", mkv(600, 320 * 1024))

# The torrent seed: one file, larger than LocalTorrentEngine's 8 MiB ready threshold. Its infohash is the
# SHA-1 of the bencoded info dictionary {length, name, piece length 262144, pieces}; the seed folder is
# named by that hash and holds the file and the same dictionary as a .torrent file.
seed_name, piece = "harbor-lights.mp4", 262144
seed = mp4(95, 8 * 1024 * 1024 + 512 * 1024)
pieces = b"".join(hashlib.sha1(seed[i:i + piece]).digest() for i in range(0, len(seed), piece))
info = {"length": len(seed), "name": seed_name, "piece length": piece, "pieces": pieces}
infohash = hashlib.sha1(bencode(info)).hexdigest()
for old in os.listdir("seed") if os.path.isdir("seed") else []:
    if old != infohash: print("stale seed folder:", old)
write(f"seed/{infohash}/{seed_name}", seed)
write(f"seed/{infohash}.torrent", bencode({"info": info}))
print("seed infohash", infohash)

catalog = json.load(open("catalog.json"))
palette = [(200, 60, 60), (60, 160, 90), (70, 100, 200), (210, 170, 50), (150, 80, 180), (40, 170, 170), (220, 120, 40), (120, 120, 120)]
for i, meta in enumerate(catalog["metas"]):
    write(f"posters/{meta['id']}.png", png(60, 90, palette[i % len(palette)], "circle" if i % 2 == 0 else "square"))

write("updates/cinemize-486.apk", b"PK\x03\x04" + hashlib.sha256(b"cinemize-486").digest() * 64)
write("updates/cinemize-tv-486.apk", b"PK\x03\x04" + hashlib.sha256(b"cinemize-tv-486").digest() * 64)
