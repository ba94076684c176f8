#!/usr/bin/env python3
"""Writes the files the game reads from its jar, from the plain text data in src/main/data.

Run by the build (generate-resources): make_resources.py DATA_DIR OUTPUT_DIR
  /sr.ini     the string table (HighScoreMidlet.loadStringFile)
  /res.raw    the packed data: sine table, sea chart, ports, ship types, goods targets and the
              ship's outline (HighScoreMidlet.loadResource, openResourceStream)
  /_HEX.png   blank one-colour placeholder art (GameCanvas.loadImage)
  /_HEX.mmf   blank placeholder sounds (GameCanvas.loadSound)
"""
import math
import os
import struct
import sys
import zlib

SOUNDS = (233, 240, 241, 242, 243, 245, 246)


def rows(path):
    """The non-blank, non-comment lines of a data file."""
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.strip() and not line.startswith('#'):
                yield line


def numbers(path):
    """The numbers of each line, after an optional 'label:'."""
    return [[int(v) for v in line.split(':')[-1].split()] for line in rows(path)]


def utf(text):
    """Java's DataOutputStream.writeUTF: a two-byte length, then modified UTF-8."""
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def string_table(path):
    strings = {}
    for line in rows(path):
        index, _, text = line.partition(' ')
        strings[int(index)] = text
    tag = 'en'
    offset = 4 + 4 + 2 + len(tag)
    out = struct.pack('>i', 1) + utf(tag) + struct.pack('>i', offset)
    out += struct.pack('>ii', len(strings), max(strings))
    for index in sorted(strings):
        out += struct.pack('>i', index) + utf(strings[index])
    return out


def chart(path):
    """61 x 46 cells, one bit each, column by column and lowest bit first; 1 is sea."""
    with open(path, encoding='utf-8') as f:
        lines = f.read().split()
    bits = [1 if lines[y][x] == '.' else 0 for x in range(len(lines[0])) for y in range(len(lines))]
    out = bytearray((len(bits) + 7) // 8)
    for i, bit in enumerate(bits):
        out[i // 8] |= bit << (i % 8)
    return bytes(out)


def outline(path):
    """Each value plus 6 in 4 bits, lowest bit first, bytes filled from their top bit."""
    stream = []
    for point in numbers(path):
        for value in point:
            stream += [(value + 6) >> b & 1 for b in range(4)]
    out = bytearray((len(stream) + 7) // 8)
    for i, bit in enumerate(stream):
        out[i // 8] |= bit << (7 - i % 8)
    return bytes(out)


def ints(table):
    return b''.join(struct.pack('>i', v) for row in table for v in row)


def packed(entries):
    """int payload length, byte count, 10-byte (id, code, offset, length) entries, data."""
    index = bytes([len(entries)])
    data = b''
    for entry_id, body in entries:
        index += struct.pack('>BBii', entry_id, 0, len(data), len(body))
        data += body
    payload = index + data
    return struct.pack('>i', len(payload)) + payload


def png(width, height, colour):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    row = b'\0' + bytes.fromhex(colour) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def main(data_dir, out_dir):
    os.makedirs(out_dir, exist_ok=True)

    def write(name, body):
        with open(os.path.join(out_dir, name), 'wb') as f:
            f.write(body)

    def source(name):
        return os.path.join(data_dir, name)

    write('sr.ini', string_table(source('strings.txt')))
    sine = bytes(round(127 * math.sin(2 * math.pi * i / 256)) & 0xff for i in range(256))
    write('res.raw', packed([
        (5, sine),
        (176, chart(source('chart.txt'))),
        (181, bytes(v for port in numbers(source('ports.txt')) for v in port)),
        (190, ints(numbers(source('ships.txt')))),
        (247, ints(numbers(source('goods.txt')))),
        (248, outline(source('outline.txt'))),
    ]))
    for first, last, width, height, colour in (line.split() for line in rows(source('images.txt'))):
        for image_id in range(int(first), int(last) + 1):
            write('_%X.png' % image_id, png(int(width), int(height), colour))
    for sound_id in SOUNDS:
        write('_%X.mmf' % sound_id, b'')


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
