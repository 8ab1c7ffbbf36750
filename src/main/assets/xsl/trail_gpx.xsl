<?xml version="1.0" encoding="UTF-8"?>
<!-- Page of one own trail: gps/<name>.gpx as written by MyTrailActivity (GpxRecorder) to <name>.html -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <!-- Text safe in a single-quoted JavaScript string; under="yes" also turns spaces into underscores (setTitle) -->
  <xsl:template name="js">
    <xsl:param name="s"/>
    <xsl:param name="under"/>
    <xsl:variable name="t" select="translate(normalize-space($s), &quot;'\&quot;, '&#8217;/')"/>
    <xsl:choose>
      <xsl:when test="$under = 'yes'"><xsl:value-of select="translate($t, ' ', '_')"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="$t"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="/*[local-name()='gpx']">
    <xsl:variable name="trk" select="*[local-name()='trk'][1]"/>
    <xsl:variable name="ext" select="$trk/*[local-name()='extensions']"/>
    <xsl:variable name="name" select="normalize-space($trk/*[local-name()='name'])"/>
    <xsl:variable name="g">
      <xsl:call-template name="js"><xsl:with-param name="s" select="$ext/*[local-name()='gpxfile']"/></xsl:call-template>
    </xsl:variable>
    <xsl:variable name="title">
      <xsl:call-template name="js"><xsl:with-param name="s" select="$name"/><xsl:with-param name="under" select="'yes'"/></xsl:call-template>
    </xsl:variable>
    <xsl:variable name="share">
      <xsl:call-template name="js"><xsl:with-param name="s" select="concat($name, ': ', $ext/*[local-name()='dist'], ', ', $ext/*[local-name()='ele'], ', ', $ext/*[local-name()='time'], ' – ', $ext/*[local-name()='text'])"/></xsl:call-template>
    </xsl:variable>
    <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <title><xsl:value-of select="$name"/></title>
        <link rel="stylesheet" type="text/css" href="../../css/style.css"/>
        <script type="text/javascript" src="../../js/script.js"></script>
      </head>
      <body onload="Android.setTitle('{$title}'); Android.setGpx('{$g}');">
        <h1>
          <xsl:if test="normalize-space($ext/*[local-name()='num']) != ''"><span class="num"><xsl:value-of select="$ext/*[local-name()='num']"/></span></xsl:if>
          <xsl:value-of select="$name"/>
        </h1>
        <div class="stats"><xsl:value-of select="$ext/*[local-name()='dist']"/> · ↑ <xsl:value-of select="$ext/*[local-name()='ele']"/> · <xsl:value-of select="$ext/*[local-name()='time']"/></div>
        <xsl:if test="normalize-space($ext/*[local-name()='photo']) != ''">
          <img class="photo" src="../imgs/{normalize-space($ext/*[local-name()='photo'])}" alt=""/>
        </xsl:if>
        <p><xsl:value-of select="$ext/*[local-name()='text']"/></p>
        <xsl:if test="normalize-space($ext/*[local-name()='profile']) != ''">
          <img class="photo" src="../imgs/{normalize-space($ext/*[local-name()='profile'])}" alt=""/>
        </xsl:if>
        <div class="actions">
          <a href="#" onclick="Android.setTitle('{$title}'); Android.setGpx('{$g}'); Android.openMap(null); return false;"><span data-sk="Mapa">Map</span></a>
          <a href="#" onclick="Android.editTrail('{$g}.gpx', 'menu.gpx'); return false;"><span data-sk="Upraviť">Edit</span></a>
          <a href="#" class="delete" onclick="Android.deleteTrail('{$g}.gpx', 'menu.gpx'); return false;"><span data-sk="Vymazať">Delete</span></a>
          <a href="#" onclick="Android.share('{$share}'); return false;"><span data-sk="Zdieľať">Share</span></a>
        </div>
        <xsl:variable name="items" select="$trk//*[local-name()='trkpt'][*[local-name()='name']] | *[local-name()='wpt']"/>
        <xsl:if test="$items">
          <h2 data-sk="Body trasy">Trail points</h2>
        </xsl:if>
        <xsl:for-each select="$items">
          <xsl:variable name="pext" select="*[local-name()='extensions']"/>
          <!-- openMap scrolls to the POI with this <num>, or without one to the POI whose name starts with it -->
          <xsl:variable name="scroll">
            <xsl:choose>
              <xsl:when test="normalize-space($pext/*[local-name()='num']) != ''"><xsl:value-of select="$pext/*[local-name()='num']"/></xsl:when>
              <xsl:otherwise><xsl:value-of select="*[local-name()='name']"/></xsl:otherwise>
            </xsl:choose>
          </xsl:variable>
          <xsl:variable name="s">
            <xsl:call-template name="js"><xsl:with-param name="s" select="$scroll"/></xsl:call-template>
          </xsl:variable>
          <div class="item">
            <a href="#" onclick="Android.setTitle('{$title}'); Android.setGpx('{$g}'); Android.openMap('{$s}'); return false;">
              <xsl:if test="normalize-space($pext/*[local-name()='num']) != ''"><span class="num"><xsl:value-of select="$pext/*[local-name()='num']"/></span></xsl:if>
              <xsl:value-of select="*[local-name()='name']"/>
            </a>
            <xsl:if test="normalize-space($pext/*[local-name()='title']) != ''">
              <div class="tags"><xsl:value-of select="$pext/*[local-name()='title']"/></div>
            </xsl:if>
            <xsl:if test="normalize-space($pext/*[local-name()='photo']) != ''">
              <img class="photo" src="../imgs/{normalize-space($pext/*[local-name()='photo'])}" alt=""/>
            </xsl:if>
            <div><xsl:value-of select="$pext/*[local-name()='text']"/></div>
          </div>
        </xsl:for-each>
        <div class="footer"><a href="menu.html" data-sk="Späť na zoznam">Back to the list</a></div>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
