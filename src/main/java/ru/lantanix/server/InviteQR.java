/*
 * Builds a 33 by 33 module QR symbol for an ASCII line. It packs the bytes into byte-mode
 * codewords, appends 20 Reed-Solomon check codewords, and draws the fixed patterns through put,
 * which also marks those modules in used. It then fills every module not in used with masked data
 * bits. pix holds the dark modules.
 */
package ru.lantanix.server;

import java.nio.charset.StandardCharsets;

/**
 * Minimal QR Code generator (version 4, level L, byte mode, mask 0, GF(256) Reed-Solomon) for invite lines
 * of at most 78 bytes.
 */
final class InviteQR {
  final boolean[][] pix = new boolean[33][33];
  final boolean[][] used = new boolean[33][33];

  InviteQR(String text) {
    byte[] b = text.getBytes(StandardCharsets.US_ASCII);
    if (b.length > 78) throw new IllegalArgumentException();
    int[] data = new int[100];
    // The header is mode nibble 0100 followed by the 8-bit length split across the first two
    // bytes; each data byte is likewise split across two slots, shifted by four bits.
    data[0] = 0x40 | b.length >> 4;
    data[1] = (b.length & 0xF) << 4;
    for (int i = 0; i < b.length; i++) {
      data[i + 1] |= (b[i] & 0xFF) >> 4;
      data[i + 2] = (b[i] & 0xF) << 4;
    }
    // Pad bytes alternate 0xEC/0x11 up to the 80 data codewords.
    for (int i = b.length + 2; i < 80; i++) data[i] = (i - b.length) % 2 == 0 ? 0xEC : 0x11;
    int[] gen = new int[21];
    gen[0] = 1;
    // The generator is the product of (x - 2^i) for i from 0 to 19; the division loop below then
    // leaves the 20 remainder codewords in positions 80 to 99.
    for (int i = 0, root = 1; i < 20; i++, root = mul(root, 2))
      for (int j = i + 1; j > 0; j--) gen[j] ^= mul(gen[j - 1], root);
    int[] rem = data.clone();
    for (int i = 0; i < 80; i++)
      for (int j = 1; j <= 20; j++) rem[i + j] ^= mul(rem[i], gen[j]);
    System.arraycopy(rem, 80, data, 80, 20);
    // Function patterns: timing lines, finders with separators, alignment pattern, both format copies
    // and the dark module.
    for (int i = 0; i < 33; i++) {
      put(6, i, i % 2 == 0);
      put(i, 6, i % 2 == 0);
    }
    // Finder centers lie at (3,3), (29,3) and (3,29), and x + y < 58 skips the bottom-right
    // corner. Rings at distance 0, 1 and 3 are dark, 2 is light, and 4 is the light separator,
    // clipped at the edges by put.
    for (int x : new int[]{3, 29}) for (int y : new int[]{3, 29}) {
      if (x + y < 58) for (int dx = -4; dx <= 4; dx++) for (int dy = -4; dy <= 4; dy++) {
        int d = Math.max(Math.abs(dx), Math.abs(dy));
        put(x + dx, y + dy, d != 2 && d != 4);
      }
    }
    target(26, 26, 2);
    for (int i = 0; i < 15; i++) {
      boolean bit = (0x77C4 >> i & 1) != 0;
      put(8, i < 6 ? i : i < 8 ? i + 1 : i + 18, bit);
      put(i < 8 ? 32 - i : i == 8 ? 7 : 14 - i, 8, bit);
    }
    put(8, 25, true);
    int bit = 0;
    // Column pairs are walked from the right, alternating upward and downward and skipping the
    // vertical timing column; bits past 800 are remainder bits left zero, and the (x + y) % 2 mask
    // flips every data module.
    for (int col = 32, dir = 1; col > 0; col -= 2, dir = -dir) {
      if (col == 6) col--;
      for (int step = 0; step < 33; step++)
        for (int x = col; x >= col - 1; x--) {
          int y = dir > 0 ? 32 - step : step;
          if (used[y][x]) continue;
          boolean m = (x + y) % 2 == 0;
          pix[y][x] = m ^ (bit < 800 && (data[bit / 8] & 0x80 >> bit % 8) != 0);
          bit++;
        }
    }
  }

  private void put(int x, int y, boolean v) {
    if (x < 0 || y < 0 || x >= 33 || y >= 33) return;
    used[y][x] = true;
    pix[y][x] = v;
  }

  private void target(int cx, int cy, int r) {
    for (int i = -r; i <= r; i++) for (int j = -r; j <= r; j++) {
      int d = Math.max(Math.abs(i), Math.abs(j));
      put(cx + i, cy + j, d != r - 1 && d != 4);
    }
  }

  private static int mul(int a, int b) {
    int r = 0;
    while (b != 0) {
      if ((b & 1) != 0) r ^= a;
      a <<= 1;
      // Reduces by the field polynomial 0x11D whenever the shifted value exceeds eight bits.
      if (a >= 0x100) a ^= 0x11D;
      b >>= 1;
    }
    return r;
  }
}
