import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Updatable, LayoutConstants, Runnable {
	private static boolean active;
	static boolean repaintNeeded;
	public static Graphics screenGraphics = null;
	private static boolean prepareRegions = true;
	static int dirtyFlags;
	static boolean sortRename;
	static int lastWidth;
	static int lastHeight;

	/**
	 * The first set bit wins, tested in the order 0x800, 0x400, 0x80, 0x100, then 0x20 or 0x40.
	 * lastWidth, lastHeight and sortRename describe the returned array. A null return means the
	 * image was drawn here, or no effect bit was set.
	 */
	static final int[] applyPixelEffect(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform,
			boolean colorKeyed, boolean useAlpha) {
		sortRename = colorKeyed;
		lastWidth = width;
		lastHeight = height;
		if ((dirtyFlags & 0x1d80) != 0) {
			// Transform bit 4 swaps the axes, so width and height are swapped before transforming,
			// leaving the buffer shaped like the rotated image.
			if ((transform & 4) != 0) {
				lastWidth = height;
				lastHeight = width;
				width = lastWidth;
				height = lastHeight;
			}
			pixels = ImageBank.applyTransform(pixels, width, height, transform);
		}
		int[] buffer = ImageBank.createBuffer(pixels, width, height);

		// Scaled drawing with optional alpha, sent to the screen in chunks of rows
		if ((dirtyFlags & 0x800) != 0) {
			int alphaMode;
			boolean blendAlpha = (alphaMode = ((int[]) null)[0]) == 1 ? false : alphaMode == 2 ? true : useAlpha;
			if (((int[]) null)[1] == 100 && ((int[]) null)[2] == -1) {
				return pixels;
			}
			int scale = ((int[]) null)[1];
			int alpha = ((int[]) null)[2];
			boolean drawAlpha = colorKeyed;
			int length = pixels.length;
			int pos = 0;
			// The scale is a percentage, and +1 keeps the size above zero: width 40 at 50 gives
			// 21.
			int scaledWidth = width * scale / 100 + 1;
			int scaledHeight = height * scale / 100 + 1;
			if (scaledWidth > 0) {
				int rowsPerChunk;
				// The buffer is reused, holding as many whole scaled rows as fit, and is flushed
				// to the screen each time it fills.
				int rowsLeft = rowsPerChunk = buffer.length / scaledWidth;
				int drawY = y;
				int stepX = fixedDiv(width << 8, scaledWidth << 8);
				int stepY = fixedDiv(height << 8, scaledHeight << 8);
				if (alpha < 0) {
					int row = 0;
					int srcY = 0;
					while (row < scaledHeight) {
						// srcX and srcY advance in 1/256 source pixel steps; >> 8 takes the whole
						// pixel.
						int rowStart = (srcY >> 8) * width;
						int column = 0;
						int srcX = 0;
						while (column < scaledWidth) {
							int index;
							// The extra row and column from the +1 can reach past the source, and
							// those pixels become fully transparent.
							if ((index = rowStart + (srcX >> 8)) < length) {
								buffer[pos++] = pixels[index];
							} else {
								buffer[pos++] = 0;
							}
							column++;
							srcX += stepX;
						}
						if (--rowsLeft == 0) {
							drawPixels(graphics, buffer, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, drawAlpha);
							drawY += rowsPerChunk;
							rowsLeft = rowsPerChunk;
							pos = 0;
						}
						row++;
						srcY += stepY;
					}
				} else if (!blendAlpha && !drawAlpha) {
					drawAlpha = true;
					int alphaBits = alpha << 24;
					int row = 0;
					int srcY = 0;
					while (row < scaledHeight) {
						int rowStart = (srcY >> 8) * width;
						int column = 0;
						int srcX = 0;
						while (column < scaledWidth) {
							int index;
							if ((index = rowStart + (srcX >> 8)) < length) {
								buffer[pos++] = alphaBits | pixels[index] & 0xffffff;
							} else {
								buffer[pos++] = 0;
							}
							column++;
							srcX += stepX;
						}
						if (--rowsLeft == 0) {
							drawPixels(graphics, buffer, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, true);
							drawY += rowsPerChunk;
							rowsLeft = rowsPerChunk;
							pos = 0;
						}
						row++;
						srcY += stepY;
					}
				} else if (!blendAlpha && drawAlpha) {
					drawAlpha = true;
					int alphaBits = alpha << 24;
					int row = 0;
					int srcY = 0;
					while (row < scaledHeight) {
						int rowStart = (srcY >> 8) * width;
						int column = 0;
						int srcX = 0;
						while (column < scaledWidth) {
							int index;
							if ((index = rowStart + (srcX >> 8)) < length) {
								int rgb;
								// 0xff00ff is the transparent color key
								if ((rgb = pixels[index] & 0xffffff) != 16711935) {
									buffer[pos++] = alphaBits | rgb;
								} else {
									buffer[pos++] = 0;
								}
							} else {
								buffer[pos++] = 0;
							}
							column++;
							srcX += stepX;
						}
						if (--rowsLeft == 0) {
							drawPixels(graphics, buffer, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, true);
							drawY += rowsPerChunk;
							rowsLeft = rowsPerChunk;
							pos = 0;
						}
						row++;
						srcY += stepY;
					}
				} else {
					drawAlpha = true;
					int row = 0;
					int srcY = 0;
					while (row < scaledHeight) {
						int rowStart = (srcY >> 8) * width;
						int column = 0;
						int srcX = 0;
						while (column < scaledWidth) {
							int index;
							if ((index = rowStart + (srcX >> 8)) < length) {
								// Source alpha is scaled by the given alpha: 255 * 128 >> 8 = 127.
								int alphaBits = ((pixels[index] >>> 24) * alpha >> 8 & 0xff) << 24;
								buffer[pos++] = alphaBits | pixels[index] & 0xffffff;
							} else {
								buffer[pos++] = 0;
							}
							column++;
							srcX += stepX;
						}
						if (--rowsLeft == 0) {
							drawPixels(graphics, buffer, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, true);
							drawY += rowsPerChunk;
							rowsLeft = rowsPerChunk;
							pos = 0;
						}
						row++;
						srcY += stepY;
					}
				}
				// Flush the rows left over from the last, partly filled chunk.
				if (rowsLeft != rowsPerChunk) {
					drawPixels(graphics, buffer, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk - rowsLeft, drawAlpha);
				}
			}
			return null;
		}

		// Fixed alpha applied to every pixel
		if ((dirtyFlags & 0x400) != 0) {
			int alphaMode;
			boolean blendAlpha = (alphaMode = ((int[]) null)[0]) == 1 ? false : alphaMode == 2 ? true : useAlpha;
			int alphaValue = ((int[]) null)[1];
			int count = width * height;
			// Clamp to 0..255 so the value fits the alpha byte.
			int alpha = (alphaValue < 0 ? 0 : alphaValue > 255 ? 255 : alphaValue) & 0xff;
			if (blendAlpha) {
				while (count > 0) {
					count--;
					int alphaBits = ((pixels[count] >>> 24) * alpha >> 8 & 0xff) << 24;
					buffer[count] = pixels[count] & 0xffffff | alphaBits;
				}
			} else if (colorKeyed) {
				int alphaBits = alpha << 24;
				while (count > 0) {
					count--;
					if ((pixels[count] & 0xffffff) != 16711935) {
						buffer[count] = pixels[count] & 0xffffff | alphaBits;
						continue;
					}
					buffer[count] = 0;
				}
			} else {
				int alphaBits = alpha << 24;
				while (count > 0) {
					count--;
					buffer[count] = pixels[count] & 0xffffff | alphaBits;
				}
			}
			// The result now carries per-pixel alpha.
			sortRename = true;
			return buffer;
		}

		// Grey tones taken from the red channel
		if ((dirtyFlags & 0x80) != 0) {
			int alphaMode;
			boolean blendAlpha = (alphaMode = ((int[]) null)[0]) == 1 ? false : alphaMode == 2 ? true : useAlpha;
			int amount = ((int[]) null)[2];
			int alpha = ((int[]) null)[1];
			int count = width * height;
			int[] result = buffer;
			if (alpha < 0) {
				if (amount <= 0) {
					while (count != 0) {
						count--;
						int pixel;
						// Green and blue are replaced by red, giving a grey taken from the red
						// channel.
						int red = (pixel = pixels[count]) >> 16 & 0xff & 0xff;
						result[count] = pixel & ~0xffff | red << 8 | red;
					}
				} else if (amount < 255) {
					while (count != 0) {
						count--;
						int pixel;
						int red = (pixel = pixels[count]) >> 16 & 0xff & 0xff;
						result[count] = pixel & ~0xffff;
						// amount blends from full grey (0) towards the original colour (255). Red
						// 200, green 100, amount 128 gives 200 + (-100 * 128 >> 8) = 150.
						result[count] |= (red + (((pixel >> 8 & 0xff & 0xff) - red) * amount >> 8) & 0xff) << 8;
						result[count] |= red + (((pixel & 0xff) - red) * amount >> 8) & 0xff;
					}
				} else {
					// At 255 or more the original pixels come back unchanged.
					result = pixels;
				}
			} else {
				sortRename = true;
				if (blendAlpha) {
					while (count != 0) {
						count--;
						int red = pixels[count] >> 16 & 0xff & 0xff;
						result[count] = ((pixels[count] >>> 24) * alpha >> 8 & 0xff) << 24 | red << 16 | red << 8 | red;
					}
				} else if (colorKeyed) {
					int alphaBits = alpha << 24;
					while (count != 0) {
						count--;
						int pixel;
						// Only red and blue are compared here, so any pixel with red and blue both
						// 0xff is treated as the key, whatever its green.
						if (((pixel = pixels[count]) & 0xff00ff) != 16711935) {
							int red = pixel >> 16 & 0xff & 0xff;
							result[count] = alphaBits | red << 16 | red << 8 | red;
							continue;
						}
						result[count] = 0;
					}
				} else {
					int alphaBits = alpha << 24;
					while (count != 0) {
						count--;
						int red = pixels[count] >> 16 & 0xff & 0xff;
						result[count] = alphaBits | red << 16 | red << 8 | red;
					}
				}
			}
			return result;
		}

		// Vertical band of solid color over the opaque pixels, fading towards its edges
		if ((dirtyFlags & 0x100) != 0) {
			int alphaMode;
			boolean blendAlpha = (alphaMode = ((int[]) null)[0]) == 1 ? false : alphaMode == 2 ? true : useAlpha;
			int bandStart = ((int[]) null)[1];
			int bandWidth = ((int[]) null)[2];
			int color = ((int[]) null)[3] & 0xffffff;
			int shift = ((int[]) null)[5];
			// This is the peak band alpha: shift 8 gives 255.
			int maxAlpha = (1 << shift) - 1;
			int pos = 0;
			if (((int[]) null)[4] != 0) {
				// When flag [4] is set, bandStart is taken as an absolute band centre and turned
				// into the band's left column relative to x.
				bandStart = bandStart - x - (bandWidth >> 1);
			}
			// The source is drawn first; the returned band buffer is meant to go over it.
			drawPixels(graphics, pixels, 0, width, x, y, width, height, true);
			if (!blendAlpha) {
				for (int row = 0; row < height; row++) {
					for (int column = 0; column < width; column++) {
						int bandAlpha = 0;
						// Only pixels with non-zero alpha get the band, and the column bandStart
						// itself is excluded by the strict test.
						if (column > bandStart && column < bandStart + bandWidth && (pixels[pos] & ~0xffffff) != 0) {
							int distance = column - (bandStart + (bandWidth >> 1));
							// Alpha falls linearly from maxAlpha at the band centre towards 0 at
							// its edges. With bandWidth 20 and shift 8, distance 5 gives 255 -
							// 1279 / 10 = 128.
							bandAlpha = maxAlpha - (((distance < 0 ? -distance : distance) << shift) - 1) / (bandWidth >> 1);
						}
						buffer[pos] = (bandAlpha & 0xff) << 24 | color;
						pos++;
					}
				}
			} else {
				for (int row = 0; row < height; row++) {
					for (int column = 0; column < width; column++) {
						int bandAlpha = 0;
						if (column > bandStart && column < bandStart + bandWidth && (pixels[pos] & ~0xffffff) != 0) {
							int distance = column - (bandStart + (bandWidth >> 1));
							bandAlpha = maxAlpha - ((distance < 0 ? -distance : distance) << shift) / (bandWidth >> 1);
						}
						buffer[pos] = ((pixels[pos] >>> 24) * bandAlpha >> 8 & 0xff) << 24 | color;
						pos++;
					}
				}
			}
			sortRename = true;
			return buffer;
		}
		if ((dirtyFlags & 0x20) != 0) {
			return drawClipped(graphics, pixels, buffer, x, y, width, height, transform, (dirtyFlags & 0x20) != 0,
					(dirtyFlags & 0x40) != 0, true);
		}
		if ((dirtyFlags & 0x40) != 0) {
			return drawClipped(graphics, pixels, buffer, x, y, width, height, transform, (dirtyFlags & 0x20) != 0,
					(dirtyFlags & 0x40) != 0, true);
		}
		return null;
	}

	/**
	 * The image is clipped to the graphics clip. Visible rows are read into the buffer and laid
	 * out at full size, then the source is transformed into it.
	 */
	private static int[] drawClipped(Graphics graphics, int[] pixels, int[] buffer, int x, int y, int width, int height,
			int transform, boolean firstPass, boolean secondPass, boolean enabled) {
		int offsetX = 0;
		int offsetY = 0;
		int outWidth = width;
		int outHeight = height;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if ((transform & 4) != 0) {
			outWidth = outHeight;
			outHeight = width;
		}
		int visibleWidth = outWidth;
		int visibleHeight = outHeight;
		if (y + visibleHeight > clipHeight + clipY) {
			visibleHeight = clipHeight + clipY - y;
		}
		if (x + visibleWidth > clipWidth + clipX) {
			visibleWidth = clipWidth + clipX - x;
		}
		if (x < clipX) {
			offsetX = clipX - x;
			visibleWidth = outWidth - offsetX;
			x = 0;
		}
		if (y < clipY) {
			offsetY = clipY - y;
			visibleHeight = outHeight - offsetY;
			y = 0;
		}
		if (outWidth > 0 && visibleWidth > 0) {
			if (outHeight > 0 && visibleHeight > 0) {
				if (prepareRegions) {
					prepareRegion(null, buffer, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
				}
				// Spread the visible rows back to their places in the full-size buffer
				if (visibleWidth != outWidth || visibleHeight != outHeight) {
					// Rows arrive packed at visibleWidth stride, and every row's target index is
					// at or past its source index, so copying from the last row upward never
					// overwrites a row not yet moved.
					for (int row = visibleHeight - 1; row >= 0; row--) {
						System.arraycopy(buffer, row * visibleWidth, buffer, offsetX + (row + offsetY) * outWidth, visibleWidth);
					}
				}
				// Bits 1 and 2 reverse rows or columns. With bit 4 set, the axes are swapped, so
				// bit 1 picks the row direction and bit 2 the column direction.
				if ((transform & 4) != 0) {
					int rowStart = 0;
					int rowEnd = outHeight;
					int rowStep = 1;
					if ((transform & 1) != 0) {
						rowStart = outHeight - 1;
						rowEnd = -1;
						rowStep = -1;
					}
					int lastColumn = outWidth - 1;
					int columnStep = -outHeight;
					int columnStart = (outWidth - 1) * outHeight;
					if ((transform & 2) != 0) {
						columnStep = outHeight;
						columnStart = 0;
					}
					int srcRowStep = rowStep;
					int srcRowStart = rowStart;
					if (firstPass) {
						transformCopy(pixels, srcRowStart, columnStart, srcRowStep, buffer, rowStart, rowStep, rowEnd, lastColumn, columnStep);
					}
					if (secondPass) {
						transformBlend(pixels, srcRowStart, columnStart, srcRowStep, buffer, rowStart, rowStep, rowEnd, lastColumn, columnStep);
					}
				} else {
					int rowStart = 0;
					int rowEnd = outHeight;
					int rowStep = 1;
					if ((transform & 2) != 0) {
						rowStart = outHeight - 1;
						rowEnd = -1;
						rowStep = -1;
					}
					int lastColumn = outWidth - 1;
					int columnStep = 1;
					int columnStart = 0;
					if ((transform & 1) != 0) {
						columnStep = -1;
						columnStart = outWidth - 1;
					}
					int srcRowStep = rowStep * width;
					int srcRowStart = rowStart * width;
					if (firstPass) {
						transformCopy(pixels, srcRowStart, columnStart, srcRowStep, buffer, rowStart, rowStep, rowEnd, lastColumn, columnStep);
					}
					if (secondPass) {
						transformBlend(pixels, srcRowStart, columnStart, srcRowStep, buffer, rowStart, rowStep, rowEnd, lastColumn, columnStep);
					}
				}
				// Records the output size; sortRename false marks this result.
				lastWidth = outWidth;
				lastHeight = outHeight;
				sortRename = false;
				return buffer;
			}
			// Nothing is visible, so the source is returned untouched.
			return pixels;
		}
		return pixels;
	}

	// direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
	public static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int direction) {
		int fromRed = fromColor >> 16 & 0xff;
		int fromGreen = fromColor >> 8 & 0xff;
		int fromBlue = fromColor & 0xff;
		int toRed = toColor >> 16 & 0xff;
		int toGreen = toColor >> 8 & 0xff;
		int toBlue = toColor & 0xff;
		int deltaRed = toRed - fromRed;
		int deltaGreen = toGreen - fromGreen;
		int deltaBlue = toBlue - fromBlue;
		int right = x + width - 1;
		int bottom = y + height - 1;
		int red = fromRed << 16;
		int green = fromGreen << 16;
		int blue = fromBlue << 16;
		// Right to left starts at the right edge with fromColor.
		if (direction == 4) {
			int span = right - x;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int column = right; column >= x; column--) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLine(screenGraphics, column, y, column, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (direction == 8) {
			int span = right - x;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int column = x; column <= right; column++) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLine(screenGraphics, column, y, column, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (direction == 16) {
			int span = bottom - y;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int row = bottom; row >= y; row--) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLine(screenGraphics, x, row, right, row);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (direction == 32) {
			int span = bottom - y;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int row = y; row <= bottom; row++) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLine(screenGraphics, x, row, right, row);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		}
	}

	// Antialiased line whose alpha runs from startAlpha to endAlpha
	private static void drawGradientLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int startAlpha,
			int endAlpha) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// The longer axis drives the loop, so each step moves one pixel along it.
		if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
			// The endpoints are swapped so the loop runs upward; the alphas swap too, so each
			// alpha stays with its own endpoint.
			if (x2 < x1) {
				int swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				swap = startAlpha;
				startAlpha = endAlpha;
				endAlpha = swap;
			}
			int spanX = x2 - x1;
			int spanY = y2 - y1;
			int slope = 0;
			if (spanX != 0) {
				slope = (spanY << 16) / spanX;
			}
			// lineY starts one slope step past y1 and keeps 16 fractional bits. The loop stops
			// before x2, so the end pixel is not drawn.
			int lineY = (y1 << 16) + slope;
			int alphaStep = 0;
			if (spanX != 0) {
				alphaStep = (endAlpha - startAlpha << 16) / spanX;
			}
			int[] pair = ImageBank.getSpanBuffer((int[]) null);
			// Alpha is kept in 16.16 so small per-step changes still add up.
			int alpha = startAlpha << 16;
			for (int column = x1; column < x2; column++) {
				int row = lineY >> 16;
				int fraction = lineY & 0xffff;
				// Coverage is split across the two pixels either side of the line. The weight
				// (0..255) times alpha in 16.16 puts roughly weight*alpha/256 in the top byte: 255
				// * (255 << 16) leaves 254 there, and the mask keeps only that byte.
				pair[0] = ((65535 - fraction) >> 8) * alpha & ~0xffffff | color;
				pair[1] = (fraction >> 8) * alpha & ~0xffffff | color;
				drawPixelBlock(graphics, pair, 0, 1, column, row, 1, 2, true, true, 0, -1);
				lineY += slope;
				alpha += alphaStep;
			}
			return;
		}
		if (y2 < y1) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
			swap = y1;
			y1 = y2;
			y2 = swap;
			swap = startAlpha;
			startAlpha = endAlpha;
			endAlpha = swap;
		}
		int spanX = x2 - x1;
		int spanY = y2 - y1;
		int slope = 0;
		if (spanY != 0) {
			slope = (spanX << 16) / spanY;
		}
		int lineX = (x1 << 16) + slope;
		int alphaStep = 0;
		if (spanY != 0) {
			alphaStep = (endAlpha - startAlpha << 16) / spanY;
		}
		int alpha = startAlpha << 16;
		int[] pair = ImageBank.spanBuffer;
		for (int row = y1; row < y2; row++) {
			int column = lineX >> 16;
			int fraction = lineX & 0xffff;
			pair[0] = ((65535 - fraction) >> 8) * alpha & ~0xffffff | color;
			pair[1] = (fraction >> 8) * alpha & ~0xffffff | color;
			drawPixelBlock(graphics, pair, 0, 2, column, row, 2, 1, true, true, 0, -1);
			lineX += slope;
			alpha += alphaStep;
		}
	}
}
