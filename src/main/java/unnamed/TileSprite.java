/*
 * Loads a tiled sprite from packaged binary resources and draws its frames. The constructor reads
 * a .dat file holding two file names and a module table, then a parts table and a regions file,
 * and the regions file supplies the image name and a region table. Images are shared between
 * instances by path through two static tables: release lowers the count, and dispose drops the
 * entries outright. drawFrame picks a part list from a module and frame, turns each part's 2x2
 * sign matrix into a Sprite transform, and draws it through drawRegion. drawRegion clips for the
 * plain top-left case and otherwise calls drawRotated, which uses Nokia DirectGraphics.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 分块sprite资源
public final class TileSprite 
{    
  // 从资源读取的数据表
  private short[][] modules;
  /**
   * Each parts row is a run of 7-short records: four matrix entries, an x offset, a y offset and a
   * region index.
   */
  private short[][] parts;
  /**
   * drawFrame reads each regions row as [0] height, [1] width, [2] source x, [3] source y.
   */
  private short[][] regions;
    
  private Image     image;
  private String    partsName;
  private String    regionsName;
  private String    imageName;
  private String    imagePath;
  
  // 按路径共享的图片及其引用计数
  private static Hashtable imageCache = new Hashtable();
  private static Hashtable refCounts = new Hashtable();
  
  /**
   * drawRegion overwrites this on every call that takes the transformed path.
   */
  private static DirectGraphics directGraphics;

  
  /**
   * Requires imagePath to be set. A cache hit raises the count, for example 1 to 2 for the second
   * sprite on the same path. If createImage throws, image stays null and nothing is cached, so a
   * later instance tries the load again.
   */
  private void loadImage()
  {
	  if (imageCache.containsKey(imagePath))
	  {
          refCounts.put(imagePath,new Integer(((Integer)refCounts.get(imagePath)).intValue() + 1));
          image = (Image) imageCache.get(imagePath);
          return;
	  }
	  
	  try 
    {
      image = Image.createImage(imagePath);
    } 
    catch (IOException e) 
    {
      e.printStackTrace();
    }
    
    // The image is cached only after a successful load, so each new entry starts with a count of
    // 1.
    if(image != null)
    {
  		imageCache.put(imagePath,image);
  	  refCounts.put(imagePath,new Integer(1));
  	}
  }
  
  /**
   * The steps must run in this order: the .dat file names the parts and regions files, and the
   * regions file supplies imageName. Parts, regions or image stay null when their name is null.
   * With dir "/" and name "hero", the first path is "/hero.dat", not "//hero.dat".
   */
  public TileSprite( String dir, String name )
  {
  	// path的处理
  	if(dir.equals("/"))
  	dir = "";
  		
  	String path;
  	
  	// load modules
  	path = dir + "/" + name + ".dat";    
    ByteReader reader;
    reader = new ByteReader(this, readResource(path));
    partsName   = reader.readString();
    regionsName = reader.readString();            
    modules  = readShortTable(reader);
    
    // load parts
	  if ( partsName != null )
	  {
	    path = dir + "/" + partsName;	    
	    reader = new ByteReader(this, readResource(path)); 
	    parts  =  readShortTable(reader);
	  }
    
    // load regions
    if ( regionsName != null )
    {
      path  = dir + "/" + regionsName;      
      reader = new ByteReader(this, readResource(path));      
      imageName = reader.readString();      
      regions   = readShortTable(reader);
    }
    
    // load image    
    if ( imageName != null )
    {
  	  imagePath  = dir + "/" + imageName; 
  	  loadImage();    		
    }
  }
  
  
  /**
   * Reads the whole stream in 1024-byte chunks. If the first read returns 0 or -1, an empty array
   * comes back. Any exception prints the path and yields null, and the finally block always
   * attempts the close.
   */
  private  byte[]  readResource( String filename )
  {  
    byte[] data;
    InputStream	    is       = null;
    
    try 
    {
      is = getClass().getResourceAsStream(filename);
      DataInputStream dis      = new DataInputStream(is);
      ByteArrayOutputStream containByte  = new ByteArrayOutputStream();
      int             size;
      byte[]  buf = new byte[1024];  
      
      if ((size = dis.read(buf)) >0 )
      {
        while(size > 0)
        {
          containByte.write(buf,  0 , size );
          size = dis.read(buf);
        } 
              
      }
      
      data = containByte.toByteArray();  
      return data;
    }
    catch (Exception e)
    {
    	System.out.println("//-----出错啦---184--- path = " + filename);
      e.printStackTrace();
      return null;
    }
    finally
    {
      try
      {
        if (is != null)
          is.close();
      }
      catch (IOException e)
      {
      }
    }
  }
   
  /**
   * Format: an unsigned-short row count, then for each row an unsigned-short length followed by
   * that many values. Each value is cast to short, so 65535 becomes -1; this is how negative
   * matrix entries and offsets are stored.
   */
  private static short[][]  readShortTable( ByteReader reader )
  {
    short[][] arr  = new short[reader.readUShort()][];
    int n;
    for ( int i = 0, ii = arr.length; i < ii; i++ )
    {
      arr[i]  = new short[n = reader.readUShort()];
      for ( int j = 0, jj = arr[i].length; j < jj; j++ )
        arr[i][j] = (short)reader.readUShort();
    }
    return arr;
  }
  
  

  /**
   * A module at or past the table length falls back to parts row 0, and a negative frame is
   * clamped to 0. For example, module 2 and frame 1 read modules[2][5]. Frame must stay below
   * getPartCount(module).
   */
  public final void drawFrame( Graphics g, int module, int frame, int x, int y )
  {  
    short partsIndex;      
    if ( module < modules.length )
    {
      if ( frame < 0 )
        frame = 0;
      partsIndex = modules[module][frame * 3 + 2];
      
    }
    else
    	partsIndex  = 0;
  
    // A 14-short row gives two parts, drawn in order, so later parts paint over earlier ones.
    for ( int partCount0  = parts[partsIndex].length/7, i = 0; i < partCount0; i++ )
    {
      int  px   = x + parts[partsIndex][i * 7 + 4],
            py   = y + parts[partsIndex][i * 7 + 5];
  
      // The four entries form a 2x2 matrix of -1, 0 and 1. Only the eight combinations below are
      // drawn; any other part is skipped.
      short   rCos = parts[partsIndex][i * 7 ],
              rSin = parts[partsIndex][i * 7 + 1],
              rSin_ = parts[partsIndex][i * 7 + 2],
              rCos_ = parts[partsIndex][i * 7 + 3];
      
      int sx = regions[parts[partsIndex][i * 7 + 6]][2];
      int sy = regions[parts[partsIndex][i * 7 + 6]][3];
      int w = regions[parts[partsIndex][i * 7 + 6]][1];
      int h = regions[parts[partsIndex][i * 7 + 6]][0];
      
      // 无变换
      if(rCos == 1 && rSin == 0 && rSin_ == 0 && rCos_ == 1)
      {
      	drawRegion(g,image, sx, sy, w, h, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
      }
      else if(rCos == -1 && rSin == 0 && rSin_ == 0 && rCos_ == 1)
      {
      	drawRegion(g,image, sx, sy, w, h, Sprite.TRANS_MIRROR, px - w, py, Graphics.TOP | Graphics.LEFT);
      }
      else if(rCos == 1 && rSin == 0 && rSin_ == 0 && rCos_ == -1)
      {
      	// A bottom anchor puts the region's bottom edge on py.
      	drawRegion(g,image, sx, sy, w, h, Sprite.TRANS_MIRROR_ROT180, px, py, Graphics.BOTTOM | Graphics.LEFT);
      }
      else if(rCos == -1 && rSin == 0 && rSin_ == 0 && rCos_ == -1)
      {
      	drawRegion(g,image, sx, sy, w, h, Sprite.TRANS_ROT180, px - w, py, Graphics.BOTTOM | Graphics.LEFT);
      }
      else if(rCos == 0 && rSin == 1 && rSin_ == -1 && rCos_ == 0)
      {
      	drawRegion(g,image, sx, sy, w, h, Sprite.TRANS_ROT90, px - w, py, Graphics.TOP | Graphics.LEFT);
      }
      else if(rCos == 0 && rSin == 1 && rSin_ == 1 && rCos_ == 0)
      {
      	drawRegion(g,image, sx, sy, w, h, Sprite.TRANS_MIRROR_ROT270, px, py, Graphics.TOP | Graphics.LEFT);
      }
      else if(rCos == 0 && rSin == -1 && rSin_ == -1 && rCos_ == 0)
      {
      	drawRegion(g,image, sx, sy, w, h, Sprite.TRANS_MIRROR_ROT90, px - w, py, Graphics.BOTTOM | Graphics.LEFT);
      } 
      // 角度值为270
      else if(rCos == 0 && rSin == -1 && rSin_ == 1 && rCos_ == 0)
      {
      	drawRegion(g,image, sx, sy, w, h, Sprite.TRANS_ROT270, px, py, Graphics.BOTTOM | Graphics.LEFT);
      }    
   }	
  }
  
  /**
   * When other instances still share the image (count above 1), only the count drops, for example
   * 3 to 2, and the cache entry stays. The last holder nulls the image and removes both entries.
   */
  public final void release()
  {
  	modules 				= null;
    regions       		= null;
    parts 				= null;
    
    Integer i = (Integer)refCounts.get(imagePath);
    if(i != null && i.intValue() > 1)
    {
    	refCounts.put(imagePath,new Integer(i.intValue()-1));
    	return;
    }
    
  	image  							= null;
  	imageCache.remove(imagePath);
  	refCounts.remove(imagePath);
  }
  
  
  /**
   * Removes the cache entries whatever the count. Other instances keep their own image reference,
   * but the next load of this path creates a new Image with a count of 1.
   */
  public final void dispose()
  {
  	modules = null;
    regions = null;
    parts = null;
    image = null;
    
    imageCache.remove(imagePath);
    refCounts.remove(imagePath);
  }
 
  /**
   * Returns the number of triples, which is the number of frames drawFrame can index, or -1 for a
   * module at or past the table length.
   */
  public final  int  getPartCount( int module )
  {
    if ( module >= modules.length )
      return  -1;
    return  modules[module].length / 3;
  }
  
  
  /**
   * The fast path handles TRANS_NONE with anchor 0 or TOP|LEFT. It clips to the destination
   * rectangle and draws the whole image shifted by the source offset, so only the region shows.
   * Example: a region at (32,16), 8x8, drawn at (100,50) gives clip (100,50,8,8) and the image at
   * (68,34).
   */
  static void drawRegion(Graphics g, Image s, int x_src, int y_src,
	        int width, int height, int transform, int x_dest,
	        int y_dest, int anchor) 
	  {
		if (transform == Sprite.TRANS_NONE) {
			if (anchor == 0
					|| anchor == (Graphics.LEFT | Graphics.TOP)) {
				g.setClip(x_dest, y_dest, width, height);
				g.drawImage(s, x_dest - x_src, y_dest - y_src,
						Graphics.TOP | Graphics.LEFT);
				// After the fast path, the clip is reset to the full screen.
				g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
				return;
			}
		}
		// The DirectGraphics is fetched for the Graphics passed in on each call.
		directGraphics = DirectUtils.getDirectGraphics(g);

		if (anchor == 0) {
			anchor = Graphics.LEFT | Graphics.TOP;
		}
		switch (transform) {
		case Sprite.TRANS_NONE:

		case Sprite.TRANS_MIRROR_ROT180:

		case Sprite.TRANS_MIRROR:

		case Sprite.TRANS_ROT180: {
			drawRotated(g, directGraphics, s, x_src, y_src, width, height,
					transform, x_dest, y_dest, anchor);
			break;
		}

		// Rotated transforms swap width and height, because a quarter turn makes the on-screen
		// width equal to the source height.
		case Sprite.TRANS_MIRROR_ROT270:

		case Sprite.TRANS_ROT90:

		case Sprite.TRANS_ROT270:

		case Sprite.TRANS_MIRROR_ROT90: {
			drawRotated(g, directGraphics, s, x_src, y_src, height, width,
					transform, x_dest, y_dest, anchor);
			break;
		}

		default:
			break;
		}
		// Subtracting the translation makes the reset clip cover the screen even when g is
		// translated.
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), BattleCanvas.screenWidth, BattleCanvas.screenHeight);
	}

	/**
	 * Works like the fast path: it clips to the anchored destination rectangle, then draws the
	 * whole image with a DirectGraphics transform, shifted so the chosen region lands inside the
	 * clip.
	 */
	private static void drawRotated(Graphics g, DirectGraphics dg, Image s,
			int x_src, int y_src, int width, int height, int transform,
			int x_dest, int y_dest, int anchor) {
		// 转换为 DirectGraphics 的变换值
		switch (transform) {
		case Sprite.TRANS_ROT90:

			transform = 270;
			break;
		case Sprite.TRANS_ROT180:

			transform = 180;
			break;

		case Sprite.TRANS_ROT270:

			transform = 90;
			break;

		case Sprite.TRANS_MIRROR:

			transform = 8192;
			break;

		case Sprite.TRANS_MIRROR_ROT90:

			transform = 8282;
			break;

		case Sprite.TRANS_MIRROR_ROT180:

			transform = 16384;
			break;

		case Sprite.TRANS_MIRROR_ROT270:

			transform = 8462;
			break;

		}
		// Any anchor not listed here leaves the clip unchanged.
		switch (anchor) {
		case Graphics.BASELINE | Graphics.HCENTER:

						g.setClip(x_dest - (width >> 1), y_dest - height, width, height);
						break;

		case Graphics.BOTTOM | Graphics.LEFT:

								g.setClip(x_dest, y_dest - height, width, height);
		break;

		case Graphics.BOTTOM | Graphics.RIGHT:

									g.setClip(x_dest - width, y_dest - height, width, height);
		break;

		case Graphics.HCENTER | Graphics.TOP:

										g.setClip(x_dest - (width >> 1), y_dest, width, height);
		break;

		case Graphics.LEFT | Graphics.TOP:

											g.setClip(x_dest, y_dest, width, height);
		break;

		case Graphics.RIGHT | Graphics.TOP:

												g.setClip(x_dest - width, y_dest, width, height);
		break;

		case Graphics.VCENTER | Graphics.LEFT:

													g.setClip(x_dest, y_dest - (height >> 1), width, height);
		break;

		case Graphics.VCENTER | Graphics.RIGHT:

														g.setClip(x_dest - width, y_dest - (height >> 1), width, height);
		break;

		case Graphics.HCENTER | Graphics.VCENTER:

															g.setClip(x_dest - (width >> 1), y_dest - (height >> 1), width, height);
		break;
		default:
			break;
		}
		// 每种变换对应的目标坐标偏移
		int[] x2_dest = new int[8];
		int[] y2_dest = new int[8];
		switch (anchor) {
		case Graphics.BASELINE | Graphics.HCENTER:

		case Graphics.HCENTER | Graphics.TOP:

		case Graphics.HCENTER | Graphics.VCENTER:

			x2_dest[0] = computeOffset(s.getWidth(), width, x_src, true);
			x2_dest[1] = -computeOffset(s.getWidth(), width, x_src, false);
			x2_dest[2] = computeOffset(s.getWidth(), width, x_src, true);
			x2_dest[3] = computeOffset(s.getHeight(), width, y_src, true);
			x2_dest[4] = -computeOffset(s.getWidth(), width, x_src, false);
			x2_dest[5] = -computeOffset(s.getHeight(), width, y_src, false);
			x2_dest[6] = -computeOffset(s.getHeight(), width, y_src, false);
			x2_dest[7] = computeOffset(s.getHeight(), width, y_src, true);
			break;
		case Graphics.BOTTOM | Graphics.LEFT:

		case Graphics.VCENTER | Graphics.LEFT:

		case Graphics.LEFT | Graphics.TOP:

			// With left anchors, each offset is the distance from the image's left edge, or from
			// its right edge when flipped. Example: image width 64, region width 16, x_src 8 gives
			// slot 0 = -8 and slot 1 = -(64-16-8) = -40.
			x2_dest[0] = -x_src;
			x2_dest[1] = -(s.getWidth() - width - x_src);
			x2_dest[2] = -x_src;
			x2_dest[3] = -y_src;
			x2_dest[4] = -(s.getWidth() - width - x_src);
			x2_dest[5] = -(s.getHeight() - width - y_src);
			x2_dest[6] = -(s.getHeight() - width - y_src);
			x2_dest[7] = -y_src;
			break;
		case Graphics.BOTTOM | Graphics.RIGHT:

		case Graphics.VCENTER | Graphics.RIGHT:

		case Graphics.RIGHT | Graphics.TOP:

			// With right anchors, the same distances are used with a positive sign, because the
			// image is anchored at its right edge.
			x2_dest[0] = s.getWidth() - width - x_src;
			x2_dest[1] = x_src;
			x2_dest[2] = s.getWidth() - width - x_src;
			x2_dest[3] = s.getHeight() - width - y_src;
			x2_dest[4] = x_src;
			x2_dest[5] = y_src;
			x2_dest[6] = y_src;
			x2_dest[7] = s.getHeight() - width - y_src;
			break;
		default:
			break;
		}
		switch (anchor) {
		case Graphics.HCENTER | Graphics.VCENTER:

		case Graphics.VCENTER | Graphics.LEFT:

		case Graphics.VCENTER | Graphics.RIGHT:

			// The vertical offsets mirror the horizontal ones, using height; rotated slots take
			// them from the image width and x_src.
			y2_dest[0] = computeOffset(s.getHeight(), height, y_src, true);
			y2_dest[1] = computeOffset(s.getHeight(), height, y_src, true);
			y2_dest[2] = -computeOffset(s.getHeight(), height, y_src, false);
			y2_dest[3] = -computeOffset(s.getWidth(), height, x_src, false);
			y2_dest[4] = -computeOffset(s.getHeight(), height, y_src, false);
			y2_dest[5] = computeOffset(s.getWidth(), height, x_src, true);
			y2_dest[6] = -computeOffset(s.getWidth(), height, x_src, false);
			y2_dest[7] = computeOffset(s.getWidth(), height, x_src, true);
			break;
		case Graphics.HCENTER | Graphics.TOP:

		case Graphics.LEFT | Graphics.TOP:

		case Graphics.RIGHT | Graphics.TOP:

			y2_dest[0] = -y_src;
			y2_dest[1] = -y_src;
			y2_dest[2] = -(s.getHeight() - height - y_src);
			y2_dest[3] = -(s.getWidth() - height - x_src);
			y2_dest[4] = -(s.getHeight() - height - y_src);
			y2_dest[5] = -x_src;
			y2_dest[6] = -(s.getWidth() - height - x_src);
			y2_dest[7] = -x_src;
			break;
		case Graphics.BOTTOM | Graphics.LEFT:

		case Graphics.BOTTOM | Graphics.RIGHT:

		case Graphics.BASELINE | Graphics.HCENTER:

			y2_dest[0] = s.getHeight() - height - y_src;
			y2_dest[1] = s.getHeight() - height - y_src;
			y2_dest[2] = y_src;
			y2_dest[3] = x_src;
			y2_dest[4] = y_src;
			y2_dest[5] = s.getWidth() - height - x_src;
			y2_dest[6] = x_src;
			y2_dest[7] = s.getWidth() - height - x_src;
			break;
		default:
			break;
		}
		// A transform that matches none of these cases draws nothing, though the clip has already
		// been set.
		switch (transform) {
		case 0:
			dg.drawImage(s, x_dest + x2_dest[0], y_dest + y2_dest[0], anchor,
					transform);
			break;
		case 16384:
			dg.drawImage(s, x_dest + x2_dest[2], y_dest + y2_dest[2], anchor,
					transform);
			break;
		case 180:
			dg.drawImage(s, x_dest + x2_dest[4], y_dest + y2_dest[4], anchor,
					transform);
			break;
		case 8282:
			dg.drawImage(s, x_dest + x2_dest[6], y_dest + y2_dest[6], anchor,
					transform);
			break;
		case 8192:
			dg.drawImage(s, x_dest + x2_dest[1], y_dest + y2_dest[1], anchor,
					transform);
			break;
		case 270:
			dg.drawImage(s, x_dest + x2_dest[5], y_dest + y2_dest[5], anchor,
					transform);
			break;
		case 90:
			dg.drawImage(s, x_dest + x2_dest[3], y_dest + y2_dest[3], anchor,
					transform);
			break;
		case 8462:
			dg.drawImage(s, x_dest + x2_dest[7], y_dest + y2_dest[7], anchor,
					transform);
			break;
		default:
			break;
		}
	}

	/**
	 * Computes the centre-to-centre shift for centred anchors. With total 64, part 16 and offset
	 * 8, both forms give 16: (64-16-16)>>1 and (40>>1)-(8>>1). With offset 7, both give 17.
	 */
	private static int computeOffset(int totalSize, int partSize, int partOffset,
			boolean isNormal) {
		if (isNormal)
			return ((totalSize - partSize - partOffset * 2) >> 1);

		return ((totalSize - partSize - partOffset) >> 1) - (partOffset >> 1);
	}
  
  
}
