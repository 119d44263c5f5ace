import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements LayoutConstants, Updatable, Runnable {

	private static byte screenMode;

	private static int gameState;

	private static boolean active;

	private static int[] animData;

	private static Entity[] entities;

	private static Entity currentEntity;

	private static boolean ready;

	private static GfxResource headerResource;

	private static GfxResource footerResource;

	private static GfxResource panelResource;

	private static GfxResource iconResource;

	private static GfxResource cursorResource;

	private int frame;

	private static Sprite[] sprites;

	private static int[] spriteFrames;

	private static Sprite cursorSprite;

	private static Sprite arrowSprite;

	private static Sprite markerSprite;

	private static int lastScene;

	private static int curScene;

	private static int nextScene;

	private static boolean effectEnded;

	private static boolean enteringScene;

	private static int animCounter;

	private static int frameCounter;

	private static int pendingIconA;

	private static int pendingIconB;

	private static boolean pendingIconsHidden;

	private static int[] iconIds;

	private static int[] animX;

	private static int[] animY;

	private static int[] animStep;

	private static int screenAnimation;

	private static boolean dialogShown;

	private static boolean choiceMade;

	private static int screenType;

	private static int lastKey;

	private static int choice;

	private static boolean cancelEnabled;

	private static int lineHeight;

	private static int defaultChoice;

	private static boolean resetChoice;

	static boolean visible;

	private static boolean busy;

	static boolean loaded;

	private static long startTime;

	private static boolean waiting;

	private static int[] palette;

	private String title;

	private static boolean hintShown;

	private static boolean idle;

	private Sprite[] extraAnims;

	private static Sprite[] sharedSprites;

	public static GfxResource[] resources;

	private static String basePath;

	private static int introSub;

	private static boolean needsPaint;

	// main graphics object
	public static Graphics g = null;

	private static Graphics g2 = null;

	// whether the VM is stopped
	static boolean stopped = false;

	// exit code
	static int x_ret;

	private static long frameTime;

	private static boolean repaintRequested;

	static int screenWidth = 176;

	// screen height
	static int screenHeight = 220;

	private static boolean firstRun;

	private static MIDlet midlet = null;

	// frame delay in milliseconds
	private static int frameRate = 62;

	private long frameStart;

	private static int activeSceneId = -1;

	static int frameDelta;

	private static long lastPaintTime;

	private static int paintTotal;

	private static int frameCount2;

	private static byte[] bufferA;

	private static byte[] bufferB;

	private static int flashTimer;

	private static Hashtable digitKeyMap;

	private static Hashtable keyDefaults;

	private static int keyCount = 24;

	private static Random random2;

	private static String baseName;

	private static InputStream dataStream;

	private static int loadState;

	private static byte[] chunk;

	private static int bytesRead;

	private static int streamPosition;

	private static short headerSize;

	private static int[] blockOffsets;

	private static short blockCount;

	private static short[] blockOffsets2;

	private static int blockIndex;

	private static boolean compressed;

	private static byte[][] blocks;

	private static byte[] compressedData;

	private static int inLength;

	private static long rangeValue;

	private static long rangeCode;

	private static byte[] outBuffer;

	private static int compressedPos;

	private static short[] bitProbs;

	private static boolean clipEnabled = true;

	private static int failed;

	public final void run() {
		try {
			setFullScreen();
			firstRun = false;

			// Runs until x_ret goes negative. Any exception sets -1 and ends the loop.
			while (x_ret >= 0) {
				if (stopped) {
					// sleep while the vm is not active
					frameStart = Math.min(frameStart, System.currentTimeMillis());
					Thread.sleep(1);
					continue;
				}

				// redraw
				repaint();

				// force redraw
				serviceRepaints();

				// handle the end of an effect
				if (effectEnded) {
					dispatchMessage(3);
					effectEnded = false;
					// advance to the next scene
					enteringScene = true;
					lastScene = curScene;
					curScene = nextScene;
					// no scene queued
					nextScene = -1;
				}

				// handle entering a scene
				if (enteringScene) {
					enteringScene = false;
					animCounter = 0;
					frameCounter = 0;
					dispatchMessage(0);
				}

				// run the dialog
				if (dialogShown) {
					final int pressedKey = findPressedKey();
					if (screenType == 1 && (pressedKey == 2 || pressedKey == 14 || pressedKey == 1 || pressedKey == 8) && !choiceMade) {
						// The choice toggles between 0 and 1. A value of 2 marks a cancel and is
						// set only by key 19 when cancelEnabled.
						choice = (choice + 1) % 2;
						needsPaint = true;
					}

					if (pressedKey == 18 || pressedKey == 5 || pressedKey == 11) {
						screenAnimation = 3;
						choiceMade = true;
					}

					if (screenType == 1 && cancelEnabled && pressedKey == 19) {
						choiceMade = true;
						screenAnimation = 3;
						choice = 2;
					}

					needsPaint = true;
					updateLineAnims();
					if (!hintShown) paintLineAnims();
					updateTransition(true);
					if (!dialogShown) {
						// dialog closed: drop pending keys and update the scene
						clearKeyStates();
						dispatchMessage(1);
					}
				} else {
					dispatchMessage(1);
				}
				animCounter++;
				frameCounter += frameDelta;
				Sprite.updateAll();
				repaintRequested = false;

				// find next frame time, removing cpu time consumed by scene processing
				final long time = System.currentTimeMillis();
				frameStart = Math.min(frameStart, time);

				if (activeSceneId >= 0)
					if (activeSceneId == 0)
						Thread.yield();
					else
						Thread.sleep(activeSceneId);
				else
					Thread.sleep(Math.max(1L, frameRate - (time - frameStart)));

				// continue from the end of the frame
				frameStart = System.currentTimeMillis();
			}
		} catch (Exception ex) {
			x_ret = -1;
		}

		// release buffers, then stop the midlet
		bufferA = null;
		bufferB = null;
		blocks = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics graphics) {
		Graphics top_g = graphics;
		GameCanvas self = this;
		if (stopped) return;
		// Guards against a nested paint call. The flag is cleared again at the end of paint.
		if (firstRun) return;
		firstRun = true;	// don't allow multiple concurrent paint calls

		// copy the current state of keys into the "last" key array
		for (int i = 0; i < keyCount; i++) {
			bufferA[i] = bufferB[i];
			byte prev = bufferB[i];
			if (prev != 0)
				// look at previous key state
				if (prev < 0)
					// key released
					// key state: 0
					bufferB[i] = 0;
				else if (prev < 126) {
					// key held
					// increase counter to track key time
					bufferB[i]++;
					// keys from index 18 up are released after one frame
					if (i >= 18)
						bufferB[i] = (byte) -bufferB[i];
				}
		}

		if (flashTimer > 0) {
			if (flashTimer != Integer.MAX_VALUE) flashTimer -= frameDelta;
			// force clear of the key data in the keyboard buffer
			clearKeyStates();
		}

		// find time delta since the last redraw
		frameTime = System.currentTimeMillis();
		// Clamped to 0 to 1000 ms, so a clock step backwards or a long pause cannot yield a
		// negative or huge step.
		frameDelta = (int) (frameTime - lastPaintTime);
		if (frameDelta < 0) frameDelta = 0;
		if (frameDelta > 1000) frameDelta = 1000;
		lastPaintTime = frameTime;

		paintTotal += frameDelta;
		frameCount2++;

		try {
			// surface marked as failed: drop the graphics references
			if (clipEnabled && failed != 0) {
				g2 = null;
				g = null;
			} else {
				g2 = top_g;
				g = top_g;
			}

			if (dialogShown) {
				if (needsPaint || repaintRequested) {
					dispatchMessage(2);
					if (repaintRequested) choice = defaultChoice;
					if (resetChoice) {
						resetChoice = false;
						choice = defaultChoice;
					}
					// Dialog width scales with introSub out of 200. For example, introSub 100 on a
					// 176 px screen gives 88 px, centred from x 44.
					final int n = screenWidth * introSub / 200;

					int iMenuWidth_2 = (screenWidth - n) >> 1;
					final int n2 = screenHeight;
					setClipRect(g, iMenuWidth_2, 0, n, n2);

					final int shadowColor = 0xD0000528;

					int y = scoreY;
					int n4 = lineHeight + 40;
					if (screenType == 0) {
						createColorImage(shadowColor);
						fillTiledClip(g, scoreX, scoreY - (n4 >> 1), infoY, n4);
						g.setColor(0xFF00FF00);
						drawRectangle(g, scoreX, scoreY - (n4 >> 1), infoY, n4);

						resources[52].drawSubstring(g, basePath, screenWidth >> 1, y, 3, 0, basePath.length());
					} else if (screenType == 1) {
						n4 += 68;
						createColorImage(shadowColor);
						if (curScene == 26) {
							n4 -= 20;
							fillTiledClip(g, scoreX, scoreY - (n4 >> 1) + 5, infoY, n4);
							g.setColor(0xFF00FF00);
							drawRectangle(g, scoreX, scoreY - (n4 >> 1) + 5, infoY, n4);
						} else {
							fillTiledClip(g, scoreX, scoreY - (n4 >> 1), infoY, n4);
							g.setColor(0xFF00FF00);
							drawRectangle(g, scoreX, scoreY - (n4 >> 1), infoY, n4);
						}

						// draw message text and options
						int iYPos = y - (n4 >> 1) + 20 + (lineHeight >> 1);
						if (curScene == 26) iYPos -= 10;
						if (curScene == 26) iYPos += 11;
						if (curScene == 3) iYPos += 6;
						if (curScene == 6) iYPos += 7;
						if (curScene == 8) iYPos += 8;
						if (lastKey == 20) {
							final String sTruncateString = resources[52].wrapText(decodeString(25).toUpperCase(), infoY - 20);
							resources[52].drawSubstring(g, basePath, screenWidth >> 1, iYPos - 42, 3, 0, basePath.length());
							resources[52].setPalette(3);
							final String header = decodeString(24).toUpperCase();
							resources[52].drawSubstring(g, header, screenWidth >> 1, iYPos - 16, 3, 0, header.length());
							resources[52].setPalette(0);
							resources[52].measure(sTruncateString, null);
							resources[52].drawSubstring(g, sTruncateString, screenWidth >> 1, iYPos + 28, 3, 0, sTruncateString.length());
						} else {
							resources[52].drawSubstring(g, basePath, screenWidth >> 1, iYPos, 3, 0, basePath.length());
						}
						int cy = iYPos + ((lineHeight >> 1) + 16 + 18 + (lastKey == 20 ? 15 : 0));
						g.setColor(0xFFFFFFFF);
						resources[52].measure(decodeString(6), null);
						final int textHeight = GfxResource.measuredHeight;
						if (choice != 2) {
							setLineAnims((screenWidth >> 1) - 27, cy - (textHeight >> 1) + ((choice != 1) ? 18 : -2) + 2, 42);
							paintLineAnims();
						}
						resources[52].setPalette((choice == 1) ? 0 : 1);
						resources[52].drawString(g, decodeString(6), screenWidth >> 1, cy, 3);
						cy += 20;
						resources[52].setPalette((choice == 0) ? 0 : 1);
						resources[52].drawString(g, decodeString(7), screenWidth >> 1, cy, 3);
						g.setColor(0xFFFFFFFF);
					}
					// keep the queued icons, draw the dialog's icons, then restore them
					int iMenuHeight_2 = pendingIconA;
					int iMenuWidth_9 = pendingIconB;
					boolean bMenuOffsetY = pendingIconsHidden;

					if (screenType == 1) {
						if (cancelEnabled) {
							queueIcons(1, 3, true);
						} else {
							queueIcons(-1, 3, true);
						}
					} else {
						queueIcons(-1, 3, true);
					}
					drawPendingIcons();

					queueIcons(iMenuWidth_9, iMenuHeight_2, bMenuOffsetY);
					needsPaint = false;
				}
			} else {
				dispatchMessage(2);
				if (screenMode != 1) {
					drawPendingIcons();
				}
			}

			// Cycles frame through 0 to 12, which is 13 values.
			if (self.frame < 12) {
				self.frame++;
			} else {
				self.frame = 0;
			}
		} catch (Exception ex) {
			x_ret = -1;
		}

		firstRun = false;
	}

	protected final void keyPressed(int keyCode) {
		byte keyIndex = getKeyState(keyCode);

		if (bufferB == null) return;
		// key already marked as pressed
		if (bufferB[keyIndex] > 0) return;
		// reset the key time counter of a released key
		if (bufferB[keyIndex] < 0) bufferB[keyIndex] = 0;
		// mark as pressed
		if (bufferB[keyIndex] < 126) bufferB[keyIndex]++;
	}

	protected final void keyReleased(int keyCode) {
		byte keyIndex = getKeyState(keyCode);

		if (bufferB == null) return;
		// if key is pressed, mark as released
		if (bufferB[keyIndex] > 0) bufferB[keyIndex] = (byte) (-bufferB[keyIndex]);
	}

	private static void setKeyOverride(final boolean b, final int value, final int value2) {
		Integer key = new Integer(value);
		Integer val = (Integer) digitKeyMap.get(key);
		if (val != null) digitKeyMap.remove(key);
		digitKeyMap.put(key, new Integer(value2));
	}

	/**
	 * Unmapped key codes return index 0, so they all share that slot. Overrides in digitKeyMap
	 * take precedence over keyDefaults.
	 */
	private static byte getKeyState(int localKey) {
		Integer key = new Integer(localKey);

		// specific key mappings
		Integer val;
		if (digitKeyMap == null)
			return (byte) 0;
		if ((val = (Integer) digitKeyMap.get(key)) != null)
			return val.byteValue();
		// default key mappings
		if ((val = (Integer) keyDefaults.get(key)) != null)
			return val.byteValue();
		return 0;
	}

	private static void clearKeyStates() {
		if (bufferA != null && bufferB != null) {
			for (int i = 0; i < keyCount; i++) {
				bufferA[i] = 0;
				bufferB[i] = 0;
			}
		}
	}

	private static boolean isKeyDown(int key) {
		if (bufferA[key] > 0) return true;
		return false;
	}

	/**
	 * Scans from the highest index down and returns the first key released in the snapshot, or -1
	 * if none was.
	 */
	private static int findPressedKey() {
		for (int i = keyCount; --i >= 0; )
			if (bufferA[i] < 0) return i;
		return -1;
	}

	private static boolean isKeyTapped(int key) {
		// True only on the first frame of a hold.
		if (bufferA[key] == 1) return true;
		return false;
	}

	private static boolean isKeyReleased(int key) {
		if (bufferA[key] < 0) return true;
		return false;
	}

	/**
	 * Returns a value from n up to n2 - 1. When both are equal it returns n2.
	 */
	private static int randomRange(int n, int n2) {
		if (n2 != n) {
			int nextInt;
			if ((nextInt = random2.nextInt()) < 0) nextInt = -nextInt;
			return n + nextInt % (n2 - n);
		}
		return n2;
	}

	private static int computeScale(final int n, final int n2) {
		// Rounds n * 256 / n2 to the nearest integer by computing twice the value, adding one and
		// halving. For example, 3 and 4 give (1536 / 4 + 1) >> 1 = 192.
		return (int) (((long) n << 8 << 1) / n2 + 1L) >> 1;
	}

	// reads one block; compressed blocks are range-coded (LZMA style)
	private static byte[] decompressBlock(int bytesTotal) {
		final int size = seekBlock(bytesTotal);
		byte[] unBYTE_ARRAY = null;
		if (compressed) {
			try {
				// One extra byte is allocated past the block and set to 0xFF below, so a coder
				// read one byte past the data gets a defined value instead of an index error.
				final byte[] array = new byte[size + 1];
				readStream(dataStream, array, 0, size);

				// unpacked size, little endian at offset 5
				int unI_4 = 0;
				for (int n6 = 0; n6 < 4; ++n6) {
					unI_4 += (array[n6 + 5] & 0xFF) << (n6 << 3);
				}

				final int props = array[0] & 0xFF;
				final int pb = props / 45;
				final int rest = props % 45;
				final int lp = rest / 9;
				final int lc = rest % 9;
				final int probCount = 1846 + (768 << lc + lp);
				// Header layout: byte 0 holds the packed lc/lp/pb properties and the unpacked size
				// is read little-endian from bytes 5 to 8. Coded data starts at offset 13. For
				// example, props 93 gives pb = 2, lp = 0 and lc = 3, so probCount = 1846 + 768 * 8
				// = 7990.
				outBuffer = new byte[unI_4];
				bitProbs = new short[probCount];

				final int outSize = unI_4;
				final short[] probs = bitProbs;
				int state = 0;
				boolean prevWasMatch = false;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				final int posMask = (1 << pb) - 1;
				final int lpMask = (1 << lp) - 1;
				// the probability table must hold every context
				final int probBytes = probCount << 1;
				if (probBytes >= (1846 + (768 << lc + lp)) << 1) {
					for (int i = 0; i < probCount; i++) {
						probs[i] = 1024;
					}
					compressedData = array;
					inLength = array.length;
					compressedPos = 13;
					rangeCode = 0L;
					rangeValue = 4294967295L;
					array[inLength - 1] = -1;
					// The range coder primes its code register from five input bytes, while the
					// range starts at the full 32-bit value.
					for (int i = 0; i < 5; i++) {
						rangeCode = rangeCode << 8 | compressedData[compressedPos++] & 0xFF;
					}
					while (outPos < outSize) {
						final int posState = outPos & posMask;
						if (decodeBit((state << 4) + posState) == 0) {
							// literal
							final int probBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
							// Literal state transition: states 0 to 3 drop to 0, 4 to 9 drop by 3,
							// and 10 and up drop by 6.
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
							// After a match, the literal is decoded against the byte at distance
							// rep0 until the first bit that differs, then it falls back to the
							// plain literal tree.
							if (prevWasMatch) {
								byte matchByte = outBuffer[outPos - rep0];
								int symbol = 1;
								do {
									final int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									final int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) {
										for (; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol)) {}
										break;
									}
								} while (symbol < 256);
								prevByte = symbol & 0xFF;
								prevWasMatch = false;
							} else {
								int symbol = 1;
								while ((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {}
								prevByte = symbol & 0xFF;
							}
							outBuffer[outPos++] = (byte) prevByte;
							continue;
						}
						prevWasMatch = true;
						int len;
						if (decodeBit(state + 192) == 1) {
							// repeated match
							if (decodeBit(state + 204) == 0) {
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									// single byte from the last distance
									state = state < 7 ? 9 : 11;
									prevByte = outBuffer[outPos - rep0] & 0xFF;
									outBuffer[outPos++] = (byte) prevByte;
									continue;
								}
							} else {
								int dist;
								if (decodeBit(state + 216) == 0) {
									dist = rep1;
								} else {
									if (decodeBit(state + 228) == 0) {
										dist = rep2;
									} else {
										dist = rep3;
										rep3 = rep2;
									}
									rep2 = rep1;
								}
								rep1 = rep0;
								rep0 = dist;
							}
							len = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							// new match
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							len = decodeLength(818, posState);
							int posSlot;
							if ((posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
								final int numDirectBits = (posSlot >> 1) - 1;
								final int base = (2 | posSlot & 1) << numDirectBits;
								if (posSlot < 14) {
									rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, numDirectBits);
								} else {
									final int directBits = numDirectBits - 4;
									long range = rangeValue;
									long code = rangeCode;
									int value = 0;
									for (int i = directBits; i > 0; i--) {
										range >>= 1;
										value <<= 1;
										if (code >= range) {
											code -= range;
											value |= 1;
										}
										// Renormalise once the range falls below 2^24 by shifting
										// in another input byte, the same as in the bit decoder.
										if (range < 16777216L) {
											range <<= 8;
											code = code << 8 | compressedData[compressedPos++] & 0xFF;
										}
									}
									rangeValue = range;
									rangeCode = code;
									rep0 = base + (value << 4) + decodeReverseBits(802, 4);
								}
							} else {
								rep0 = posSlot;
							}
							// Distances are coded minus one, so a stored 0 copies the byte just
							// written.
							rep0++;
						}
						// Match lengths are coded minus two, so the shortest copy is two bytes.
						// The copy also stops at outSize, even mid-match.
						len += 2;
						do {
							prevByte = outBuffer[outPos - rep0] & 0xFF;
							outBuffer[outPos++] = (byte) prevByte;
						} while (--len > 0 && outPos < outSize);
					}
				}
				bitProbs = null;
				compressedData = null;
				System.gc();
				streamPosition += size;
				unBYTE_ARRAY = outBuffer;
				outBuffer = null;
			} catch (Exception ignored) {
			}
		} else {
			// it's uncompressed!
			unBYTE_ARRAY = new byte[size];
			readFully(unBYTE_ARRAY, 0, unBYTE_ARRAY.length);
		}
		return unBYTE_ARRAY;
	}

	private static void loadBlockOffsets() {
		// The entry count is the gap to the next block's offset, or to headerSize for the last
		// block. n + 1 little-endian 32-bit values are read, so the last marks the end of the
		// final entry.
		final int n = blockIndex == blockCount - 1 ? headerSize - blockOffsets2[blockIndex] : blockOffsets2[blockIndex + 1] - blockOffsets2[blockIndex];
		blockOffsets = new int[n + 1];
		for (int i = 0; i < n + 1; ++i) {
			blockOffsets[i] = ((readUnsignedByte() & 0xFF) | ((readUnsignedByte() & 0xFF) << 8) | ((readUnsignedByte() & 0xFF) << 16) | ((readUnsignedByte() & 0xFF) << 24));
		}
	}

	private static InputStream openResource(String resName) {
		return "".getClass().getResourceAsStream(resName);
	}

	static final void loadData(String fileName) {
		String newFile = fileName;
		loadState = 1;

		// The stream is reopened and the header re-read only when the file name changes. The same
		// name keeps the current stream and block state.
		if (baseName == null || newFile == null || newFile.compareTo(baseName) != 0) {
			releaseBuffers();
			baseName = newFile;
			chunk = null;
			bytesRead = 0;
			dataStream = openDataStream(baseName);

			// Header: two unsigned shorts (headerSize and blockCount), then one unsigned short
			// offset per block.
			headerSize = (short) readUnsignedShort();

			blockCount = (short) readUnsignedShort();
			blockOffsets2 = new short[blockCount];

			for (int j = 0; j < blockCount; j++) {
				blockOffsets2[j] = (short) readUnsignedShort();
			}
			blockIndex = 0;

			loadBlockOffsets();
		}
	}
}
