#!/usr/bin/python3
"""STAND-IN for the Kokoro Vietnamese voice: writes a tiny model, voice packs and a lexicon that let
KokoroEngine run end to end. It is not the real voice and speaks no words: each phoneme id becomes a
short tone. Needs Debian's python3-onnx (1.12) and python3-numpy.

Usage: make_kokoro.py OUT_DIR   (the build packs OUT_DIR as assets kokoro/)

- kokoro_vi.int8.onnx: inputs input_ids [1, n] int64, ref_s [1, 256] float, speed scalar float;
  output waveform [n * floor(2400 / speed)] float: per id a tone of 200 + 20 * id Hz at 24 kHz whose
  level is mean(|ref_s|) (at most 0.9).
- <voice>.bin for each name in KokoroEngine.VOICES: 510 x 256 float32 little-endian; voice number k
  (in the order below) has mean |value| 0.1 + 0.05 * k.
- lexicon.txt: see its first line.
"""
import os
import sys
import unicodedata

import numpy as np
import onnx
from onnx import TensorProto, helper

VOICES = [
    "duc_duy", "diem_trinh", "hung_thinh",
    "manh_dung", "phat_tai", "thanh_dat", "tuan_ngoc",
    "duc_an", "mai_linh", "mai_loan", "my_yen", "ngoc_huyen", "thuc_trinh",
    "storyvert",
]
SAMPLES_PER_ID = 2400.0  # 0.1 s at 24 kHz and speed 1


def model():
    c = lambda name, v: helper.make_node("Constant", [], [name], value=helper.make_tensor(name, TensorProto.FLOAT, [], [v]))
    nodes = [
        c("per", SAMPLES_PER_ID), c("zero", 0.0), c("one", 1.0), c("base", 200.0), c("step", 20.0),
        c("w", 2 * np.pi / 24000.0), c("cap", 0.9),
        helper.make_node("Constant", [], ["col"], value=helper.make_tensor("col", TensorProto.INT64, [2], [-1, 1])),
        helper.make_node("Constant", [], ["flat"], value=helper.make_tensor("flat", TensorProto.INT64, [1], [-1])),
        # length of each id's tone: floor(2400 / speed) samples
        helper.make_node("Div", ["per", "speed"], ["len_f"]),
        helper.make_node("Floor", ["len_f"], ["len"]),
        helper.make_node("Range", ["zero", "len", "one"], ["t"]),
        # pitch follows the id
        helper.make_node("Cast", ["input_ids"], ["ids_f"], to=TensorProto.FLOAT),
        helper.make_node("Reshape", ["ids_f", "col"], ["ids_col"]),
        helper.make_node("Mul", ["ids_col", "step"], ["df"]),
        helper.make_node("Add", ["df", "base"], ["freq"]),
        helper.make_node("Mul", ["freq", "w"], ["omega"]),
        helper.make_node("Mul", ["omega", "t"], ["phase"]),
        helper.make_node("Sin", ["phase"], ["tone"]),
        # level follows ref_s
        helper.make_node("Abs", ["ref_s"], ["ref_abs"]),
        helper.make_node("ReduceMean", ["ref_abs"], ["level_raw"], keepdims=0),
        helper.make_node("Min", ["level_raw", "cap"], ["level"]),
        helper.make_node("Mul", ["tone", "level"], ["scaled"]),
        helper.make_node("Reshape", ["scaled", "flat"], ["waveform"]),
    ]
    graph = helper.make_graph(
        nodes, "kokoro_stand_in",
        [helper.make_tensor_value_info("input_ids", TensorProto.INT64, [1, "n"]),
         helper.make_tensor_value_info("ref_s", TensorProto.FLOAT, [1, 256]),
         helper.make_tensor_value_info("speed", TensorProto.FLOAT, [])],
        [helper.make_tensor_value_info("waveform", TensorProto.FLOAT, ["samples"])],
    )
    m = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="make_kokoro.py")
    m.ir_version = 7
    m.doc_string = "STAND-IN for the Kokoro Vietnamese model (stubs/kokoro/make_kokoro.py): tones, not speech."
    onnx.checker.check_model(m)
    return m


def voice_pack(k):
    rows, cols = np.meshgrid(np.arange(510), np.arange(256), indexing="ij")
    level = 0.1 + 0.05 * k
    return (level * (1 + 0.5 * np.sin(0.01 * rows + 0.1 * cols + k))).astype("<f4")


def lexicon():
    lines = ["# STAND-IN lexicon (stubs/kokoro/make_kokoro.py). One entry a line: symbol<TAB>id. "
             "Symbols are NFC lower case; id 0 is the pad that starts and ends each chunk."]
    symbols = []
    tones = ["", "\u0301", "\u0300", "\u0309", "\u0303", "\u0323"]
    for v in ["a", "ă", "â", "e", "ê", "i", "o", "ô", "ơ", "u", "ư", "y"]:
        symbols += [unicodedata.normalize("NFC", v + t) for t in tones]
    symbols += list("bcdđghklmnpqrstvx") + list("0123456789") + list(" .,!?")
    lines += ["%s\t%d" % (s, i + 1) for i, s in enumerate(symbols)]
    return "\n".join(lines) + "\n"


def main(out):
    os.makedirs(out, exist_ok=True)
    onnx.save(model(), os.path.join(out, "kokoro_vi.int8.onnx"))
    for k, name in enumerate(VOICES):
        voice_pack(k).tofile(os.path.join(out, name + ".bin"))
    with open(os.path.join(out, "lexicon.txt"), "w", encoding="utf-8") as f:
        f.write(lexicon())


if __name__ == "__main__":
    main(sys.argv[1])
