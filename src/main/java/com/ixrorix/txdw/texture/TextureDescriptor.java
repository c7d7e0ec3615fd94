/*
 * Turns one text line, a quoted name followed by key=value tokens, into texture or alias
 * properties, and buildLine writes those properties back into a line of the same form. Other
 * constructors build an alias or a texture straight from values, leaving the line null until
 * buildLine runs. Setters only change fields; callers call markModified and buildLine themselves
 * when the stored line must follow. The index, hash, offset, size and marked fields are only
 * stored and returned here, never parsed or written to the line.
 */
package com.ixrorix.txdw.texture;

public class TextureDescriptor {

    private int pvrSize=0;
    private int streamMode=0;
    private String name ="texturename";
    private String type = "Texture";
    /**
     * The DXT, ETC and PVR offsets and sizes are set only through setters; neither the parser nor
     * buildLine reads or writes them.
     */
    private int dxtOffset = 0;
    private int etcOffset =0;
    private int pvrOffset = 0;
    private int sequence = 0;
    private int dxtSize = 0;
    private int etcSize=0;
    private int fileIndex=0;
    private int textureIndex = 0;
    private int width = 0;
    private int height = 0;
    private boolean camNorm = false;
    private boolean decalZ = false;
    private boolean forceZ = false;
    private boolean hasSibling = false;
    /**
     * Defaults to true, so the parser and buildLine only deal with the value mipmode=0.
     */
    private boolean mipMode =true;
    private boolean noAlphaTest = false;
    /**
     * Set when a cat key was parsed, so buildLine still writes cat=0 for a category that was read
     * as zero.
     */
    private boolean hasCategory = false;

    private int alphaMode = 0;
    private int cat =0;
    private int detailTile = 0;
    /**
     * Has no initializer, so it starts at 0, and buildLine writes it only when it is above 0.
     */
    private int format;
    private int hasBias = 0;
    private int hasDetail = 0;
    private int isDetail = 0;

    /**
     * png is left out of the built line while it still equals this default string.
     */
    private String img = "00000000";
    private String png ="00000000";
    private String affiliate = "None";
    /**
     * Null after the two value constructors until buildLine has run.
     */
    private String line;
    /**
     * Changed only by markModified and clearModified; no setter sets it.
     */
    private boolean modified=false;
    private int listIndex = 0;
    private boolean marked = false;
    private int nameHash = 0;

    /**
     * Expects the line to start with a quote. For example, "wall" width=64 height=32 img=abc
     * camnorm=1 gives name wall, width 64, height 32, img abc and camNorm true.
     */
    public TextureDescriptor(String line) {
        this.line=line;
        String[] tokens = line.split("\\s+");
        // Drops the opening quote, so the name runs from there up to the next quote; with no
        // closing quote, indexOf gives -1 and substring throws.
        String temp = line.substring(1,line.length());

        name = temp.substring(0,temp.indexOf("\""));
        // Tokens come from the whole line, name included; name pieces without an equals sign fall
        // through the check below.
        for (String p : tokens) {
            String[] props = p.split("=");
            // A token with no equals sign splits into just itself, so it is skipped.
            if (props[0].equals(p)) {
                continue;
            }
            else {
                switch (props[0]) {
                    // The affiliate token keeps the quote that opens it, so the key carries that
                    // quote, and the last character of the value (the closing quote) is cut off:
                    // "affiliate=rock" gives rock.
                    case ("\"affiliate"):
                        type="Alias";
                        affiliate = props[1].substring(0,props[1].length()-1);
                        break;
                    case ("width"):
                        // A non-numeric value makes parseInt throw NumberFormatException, which
                        // escapes the constructor.
                        width = Integer.parseInt(props[1].substring(0, props[1].length()));
                        break;
                    case ("height"):
                        height = Integer.parseInt(props[1].substring(0, props[1].length()));
                        break;
                    case ("camnorm"):
                        // Only the value 1 turns the flag on; any other number leaves it false.
                        if (Integer.parseInt(props[1].substring(0, props[1].length())) ==1) camNorm=true;
                        break;
                    case ("decalz"):
                        if (Integer.parseInt(props[1].substring(0, props[1].length())) ==1) decalZ=true;
                        break;
                    case ("forcez"):
                        if (Integer.parseInt(props[1].substring(0, props[1].length())) ==1) forceZ =true;
                        break;
                    case ("hassibling"):
                        if (Integer.parseInt(props[1].substring(0, props[1].length())) ==1) hasSibling=true;
                        break;
                    case ("mipmode"):
                        // Only 0 turns mipmapping off; any other number keeps the default true.
                        if (Integer.parseInt(props[1].substring(0, props[1].length())) ==0) mipMode=false;
                        break;
                    case ("noalphatest"):
                        if (Integer.parseInt(props[1].substring(0, props[1].length())) ==1) noAlphaTest=true;
                        break;
                    case ("alphamode"):
                        alphaMode = Integer.parseInt(props[1].substring(0, props[1].length()));
                        break;
                    case ("cat"):
                        // Any cat key, even cat=0, marks the category as present.
                        cat = Integer.parseInt(props[1].substring(0, props[1].length()));
                        hasCategory=true;
                        break;
                    case ("detailtile"):
                        detailTile = Integer.parseInt(props[1].substring(0, props[1].length()));
                        break;
                    case ("format"):
                        format = Integer.parseInt(props[1].substring(0, props[1].length()));
                        break;
                    case ("hasbias"):
                        hasBias = Integer.parseInt(props[1].substring(0, props[1].length()));
                        break;
                    case ("hasdetail"):
                        hasDetail = Integer.parseInt(props[1].substring(0, props[1].length()));
                        break;
                    case ("isdetail"):
                        isDetail = Integer.parseInt(props[1].substring(0, props[1].length()));
                        break;
                    case ("streammode"):
                        streamMode = Integer.parseInt(props[1].substring(0, props[1].length()));
                        break;
                    case ("img"):
                        img = props[1].substring(0,props[1].length());
                        break;
                    case ("png"):
                        png = props[1].substring(0,props[1].length());
                        break;

                    // Unknown keys are dropped, so buildLine cannot write them back.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds an alias with hasSibling false and a null line until buildLine is called.
     */
    public TextureDescriptor(String name, String affiliate) {
        this.name=name;
        this.affiliate=affiliate;
        type="Alias";
    }

    /**
     * Builds a Texture entry with camNorm switched on; png, flags and counters keep their
     * defaults.
     */
    public TextureDescriptor(String name, String img, int width, int height, int alphaMode, boolean mipMode) {
        this.name=name;
        this.img=img;
        this.width=width;
        this.height=height;
        this.alphaMode=alphaMode;
        this.mipMode=mipMode;
        camNorm=true;
    }

    public int getPvrSize() {
        return pvrSize;
    }

    public int getStreamMode() {
        return streamMode;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getTextureIndex() {
        return textureIndex;
    }

    public String getLine() {
        return line;
    }

    public int getWidth() {
        return width;
    }

    public int getSequence() {
        return sequence;
    }

    public int getFileIndex() { return fileIndex;}

    public boolean isMarked() {
        return marked;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Any type other than "Texture", which here can only be "Alias", counts as not a texture.
     */
    public boolean isTexture() {
        return type.equals("Texture");
    }

    public void clearModified() {
        modified=false;
    }

    /**
     * Rebuilds line from the current fields in a fixed key order, so a parsed line may come back
     * with its tokens reordered. It must run after setters for getLine to reflect them.
     */
    public void buildLine() {
        if (type.equals("Alias")) {
            // For example, name tree and affiliate oak give "tree" "affiliate=oak", followed by "
            // hassibling=1" when that flag is set.
            line="\""+name+"\" \"affiliate="+affiliate+"\"";
            if (hasSibling) line += " hassibling=1";
        }
        else {
            StringBuilder concat = new StringBuilder();
            concat.append("\"" + name + "\"");
            // width, height and img are always written; the keys after them appear only when they
            // differ from their defaults.
            concat.append(" width=" + String.valueOf(width));
            concat.append(" height=" + String.valueOf(height));
            concat.append(" img=" + img);
            if (!png.equals("00000000")) concat.append(" png=" + png);
            if (camNorm) concat.append(" camnorm=1");
            if (decalZ) concat.append(" decalz=1");
            if (forceZ) concat.append(" forcez=1");
            if (hasSibling) concat.append(" hassibling=1");
            if (mipMode != true) concat.append(" mipmode=0");
            if (noAlphaTest) concat.append(" noalphatest=1");
            if (alphaMode > 0) concat.append(" alphamode=" + String.valueOf(alphaMode));
            // cat is written when it is positive or when a category was read or set, so a parsed
            // cat=0 survives the round trip.
            if ((cat > 0) | (hasCategory))
                concat.append(" cat=" + String.valueOf(cat));
            if (detailTile > 0) concat.append(" detailtile=" + String.valueOf(detailTile));
            if (format > 0) concat.append(" format=" + String.valueOf(format));
            if (hasBias > 0) concat.append(" hasbias=" + String.valueOf(hasBias));
            if (hasDetail > 0) concat.append(" hasdetail=" + String.valueOf(hasDetail));
            if (isDetail > 0) concat.append(" isdetail=" + String.valueOf(isDetail));
            if (streamMode >0) concat.append(" streammode=" + String.valueOf(streamMode));

            line = concat.toString();
        }
    }

    public void setAlphaMode(int alphaMode) {
        this.alphaMode = alphaMode;
    }

    /**
     * Does not change type, so the affiliate reaches the line only if the entry is already an
     * Alias.
     */
    public void setAffiliate(String affiliate) {
        this.affiliate = affiliate;
    }


    public void setCamNorm(boolean camNorm) {
        this.camNorm = camNorm;
    }

    /**
     * Setters do not call this, so callers mark edits themselves and clear them with
     * clearModified.
     */
    public void markModified() {
        modified=true;
    }

    /**
     * Does not set hasCategory, so a cat of 0 set here is left out of the line unless
     * setHasCategory(true) is also called.
     */
    public void setCat(int cat) {
        this.cat = cat;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHasCategory(boolean hasCategory) {
        this.hasCategory = hasCategory;
    }

    public String getAffiliate() {
        return affiliate;
    }

    public void setDetailTile(int detailTile) {
        this.detailTile = detailTile;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public int getAlphaMode() {
        return alphaMode;
    }

    public void setDecalZ(boolean decalZ) {
        this.decalZ = decalZ;
    }

    public void setDxtOffset(int dxtOffset) {
        this.dxtOffset = dxtOffset;
    }

    public boolean isCamNorm() {
        return camNorm;
    }

    public void setForceZ(boolean forceZ) {
        this.forceZ = forceZ;
    }

    public void setDxtSize(int dxtSize) {
        this.dxtSize = dxtSize;
    }

    public int getCat() {
        return cat;
    }

    public void setHasSibling(boolean hasSibling) {
        this.hasSibling = hasSibling;
    }

    public void setEtcOffset(int etcOffset) {
        this.etcOffset = etcOffset;
    }

    public boolean isDecalZ() {
        return decalZ;
    }

    public void setMipMode(boolean mipMode) {
        this.mipMode = mipMode;
    }

    public void setEtcSize(int etcSize) {
        this.etcSize = etcSize;
    }

    public int getDetailTile() {
        return detailTile;
    }

    public void setNoAlphaTest(boolean noAlphaTest) {
        this.noAlphaTest = noAlphaTest;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getDxtOffset() {
        return dxtOffset;
    }

    public void setHasBias(int hasBias) {
        this.hasBias = hasBias;
    }

    public int getDxtSize() {
        return dxtSize;
    }

    public void setHasDetail(int hasDetail) {
        this.hasDetail = hasDetail;
    }

    public int getEtcOffset() {
        return etcOffset;
    }

    public void setNameHash(int nameHash) {
        this.nameHash = nameHash;
    }

    public int getEtcSize() {
        return etcSize;
    }

    public void setIsDetail(int isDetail) {
        this.isDetail = isDetail;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public boolean isForceZ() {
        return forceZ;
    }

    public int getFormat() {
        return format;
    }

    public void setPvrOffset(int pvrOffset) {
        this.pvrOffset = pvrOffset;
    }

    public int getHasBias() {
        return hasBias;
    }

    public void setPvrSize(int pvrSize) {
        this.pvrSize = pvrSize;
    }

    public int getHasDetail() {
        return hasDetail;
    }

    public void setStreamMode(int streamMode) {
        this.streamMode = streamMode;
    }

    public int getNameHash() {
        return nameHash;
    }

    public void setTextureIndex(int textureIndex) {
        this.textureIndex = textureIndex;
    }

    public boolean hasSibling() {
        return hasSibling;
    }

    public int getHeight() {
        return height;
    }

    public String getImg() {
        return img;
    }

    public int getIsDetail() {
        return isDetail;
    }

    public boolean isMipMode() {
        return mipMode;
    }


    public boolean isNoAlphaTest() {
        return noAlphaTest;
    }

    public String getPng() {
        return png;
    }

    public int getListIndex() {
        return listIndex;
    }

    public int getPvrOffset() {
        return pvrOffset;
    }
}
