#!/usr/bin/env python3
"""Builds the word database src/main/assets/databases/catielts-en from build/words.tsv.

Run from the project root: python3 build/make-db.py (needs the openssl command).
The five fields that Utility.decryptWords decrypts (derivatives, meaning, example, synonyms,
antonyms) are stored as AesDecryptor reads them: AES/ECB/PKCS5Padding under KEY, Base64 without
line wraps. KEY is what the remote config stand-in publishes as decipherkey_new
(stubs/com/google/firebase/remoteconfig/published_values.properties).
"""
import base64
import csv
import os
import sqlite3
import subprocess

KEY = "bpmWJR7cGa5V090Q"  # 16 ASCII characters: AES-128
DATABASE_VERSION = 4  # DatabaseHelper.DATABASE_VERSION
WORDS = "build/words.tsv"
OUT = "src/main/assets/databases/catielts-en"

SCHEMA = """
CREATE TABLE dbversion (id INTEGER);
CREATE TABLE word (id INTEGER PRIMARY KEY, levels INTEGER, word TEXT, pronunciation TEXT,
  derivatives TEXT, variant TEXT, meaning TEXT, example TEXT, priority INTEGER, heart INTEGER,
  category INTEGER, synonyms TEXT, antonyms TEXT, mastered INTEGER, firstuse TEXT, usage TEXT,
  leveltype INTEGER, position INTEGER);
CREATE TABLE progress (id INTEGER PRIMARY KEY, levels INTEGER, leveltype INTEGER, score INTEGER,
  maxscore INTEGER, completed INTEGER, testdone INTEGER, levelopen INTEGER, wordscount INTEGER,
  mastercount INTEGER);
CREATE TABLE custom (id INTEGER PRIMARY KEY, word TEXT, meaning TEXT, example TEXT,
  category INTEGER);
CREATE TABLE search (id INTEGER PRIMARY KEY, word TEXT, displayed INTEGER);
"""


def encrypt(text):
    if not text:
        return ""  # decryptWords leaves empty fields as they are
    out = subprocess.run(["openssl", "enc", "-aes-128-ecb", "-K", KEY.encode("ascii").hex(), "-nosalt"],
                         input=text.encode("utf-8"), stdout=subprocess.PIPE, check=True).stdout
    return base64.b64encode(out).decode("ascii")


def main():
    with open(WORDS, encoding="utf-8", newline="") as f:
        rows = list(csv.DictReader(f, delimiter="\t", quoting=csv.QUOTE_NONE))
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    if os.path.exists(OUT):
        os.remove(OUT)
    db = sqlite3.connect(OUT)
    db.executescript(SCHEMA)
    db.execute("INSERT INTO dbversion (id) VALUES (?)", (DATABASE_VERSION,))
    positions = {}
    for word_id, r in enumerate(rows, 1):
        level_type, level = int(r["leveltype"]), int(r["level"])
        position = positions[(level_type, level)] = positions.get((level_type, level), 0) + 1
        db.execute("INSERT INTO word VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                   (word_id, level, r["word"], r["pronunciation"], encrypt(r["derivatives"]),
                    r["variant"], encrypt(r["meaning"]), encrypt(r["example"]), level_type, 0, level_type,
                    encrypt(r["synonyms"]), encrypt(r["antonyms"]), 0, r["firstuse"], r["usage"],
                    level_type, position))
        db.execute("INSERT INTO search (id, word, displayed) VALUES (?,?,?)", (word_id, r["word"], 0))
    for (level_type, level), count in sorted(positions.items()):
        db.execute("INSERT INTO progress (levels, leveltype, score, maxscore, completed, testdone,"
                   " levelopen, wordscount, mastercount) VALUES (?,?,0,0,0,0,?,?,0)",
                   (level, level_type, 1 if level == 1 else 0, count))
    db.commit()
    db.execute("VACUUM")
    db.close()
    print("%s: %d words, %d levels" % (OUT, len(rows), len(positions)))


if __name__ == "__main__":
    main()
