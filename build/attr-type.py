#!/usr/bin/env python3
"""Moves the app's attributes from resource type 0x01 to 0x03 after aapt has linked them.

aapt 1 always gives `attr` the first type id (0x7f01....), while the code holds attribute ids as
0x7f03.... (app/resources/AttributeIds.java). This swaps type ids 0x01 and 0x03 of package 0x7f
everywhere they stand: in resources.arsc (the type-name pool, the type chunks, every reference,
style key and parent) and in each compiled XML file of the package (resource maps and values),
and in the generated R classes. Attributes keep their order, so sorted attribute lists stay sorted.

Usage: attr-type.py PACKAGE.ap_ R_SOURCES_DIR
"""
import os
import re
import struct
import sys
import zipfile

A, B = 0x01, 0x03
REFERENCE_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap_id(ident):
    if ident >> 24 == 0x7F and (ident >> 16) & 0xFF in (A, B):
        return (ident & 0xFF00FFFF) | ((B if (ident >> 16) & 0xFF == A else A) << 16)
    return ident


def swap_word(buf, pos):
    struct.pack_into("<I", buf, pos, swap_id(struct.unpack_from("<I", buf, pos)[0]))


def swap_value(buf, pos):  # a Res_value: size(2) res0(1) dataType(1) data(4)
    if buf[pos + 3] in REFERENCE_TYPES:
        swap_word(buf, pos + 4)


def chunks(buf, start, end):
    while start < end:
        kind, header_size, size = struct.unpack_from("<HHI", buf, start)
        yield start, kind, header_size, size
        start += size


def fix_table(buf):
    _, header_size, size = struct.unpack_from("<HHI", buf, 0)
    for pkg, kind, pkg_header, pkg_size in chunks(buf, header_size, size):
        if kind != 0x0200 or struct.unpack_from("<I", buf, pkg + 8)[0] != 0x7F:
            continue
        type_strings = pkg + struct.unpack_from("<I", buf, pkg + 268)[0]
        offsets = type_strings + struct.unpack_from("<H", buf, type_strings + 2)[0]
        first, third = struct.unpack_from("<I", buf, offsets)[0], struct.unpack_from("<I", buf, offsets + 8)[0]
        struct.pack_into("<I", buf, offsets, third)
        struct.pack_into("<I", buf, offsets + 8, first)
        for pos, kind, chunk_header, chunk_size in chunks(buf, pkg + pkg_header, pkg + pkg_size):
            if kind not in (0x0201, 0x0202):
                continue
            if buf[pos + 8] in (A, B):
                buf[pos + 8] = B if buf[pos + 8] == A else A
            if kind == 0x0202:
                continue
            count, entries_start = struct.unpack_from("<II", buf, pos + 12)
            for i in range(count):
                offset = struct.unpack_from("<I", buf, pos + chunk_header + 4 * i)[0]
                if offset == 0xFFFFFFFF:
                    continue
                entry = pos + entries_start + offset
                entry_size, flags = struct.unpack_from("<HH", buf, entry)
                if flags & 0x0001:  # a bag: parent, count, then (name, value) pairs
                    swap_word(buf, entry + 8)
                    items = struct.unpack_from("<I", buf, entry + 12)[0]
                    item = entry + entry_size
                    for _ in range(items):
                        swap_word(buf, item)
                        swap_value(buf, item + 4)
                        item += 12
                else:
                    swap_value(buf, entry + entry_size)


def fix_xml(buf):
    _, header_size, size = struct.unpack_from("<HHI", buf, 0)
    for pos, kind, chunk_header, chunk_size in chunks(buf, header_size, size):
        if kind == 0x0180:  # resource map
            for word in range(pos + chunk_header, pos + chunk_size, 4):
                swap_word(buf, word)
        elif kind == 0x0102:  # start element
            ext = pos + chunk_header
            attr_start, attr_size, attr_count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(attr_count):
                swap_value(buf, ext + attr_start + i * attr_size + 12)
        elif kind == 0x0104:  # text
            swap_value(buf, pos + chunk_header + 4)


def main(package, r_dir):
    with zipfile.ZipFile(package) as zin:
        entries = [(info, bytearray(zin.read(info))) for info in zin.infolist()]
    for info, data in entries:
        if info.filename == "resources.arsc":
            fix_table(data)
        elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
            fix_xml(data)
    with zipfile.ZipFile(package + ".tmp", "w") as zout:
        for info, data in entries:
            zout.writestr(info, bytes(data))
    os.replace(package + ".tmp", package)

    literal = re.compile(r"0x7f0([13])([0-9a-f]{4})")
    for root, _, files in os.walk(r_dir):
        for name in files:
            if name == "R.java":
                path = os.path.join(root, name)
                with open(path) as f:
                    text = f.read()
                with open(path, "w") as f:
                    f.write(literal.sub(lambda m: "0x7f0%s%s" % ("3" if m.group(1) == "1" else "1", m.group(2)), text))


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
