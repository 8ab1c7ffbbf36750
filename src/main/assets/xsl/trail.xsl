<?xml version="1.0" encoding="UTF-8"?>
<!-- Trail page of a region: <xml>.xml to <xml>.html; the trail's track is gps/<xml>.gpx -->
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

  <xsl:template match="/trasa">
    <xsl:variable name="xml" select="normalize-space(xml)"/>
    <xsl:variable name="title">
      <xsl:call-template name="js"><xsl:with-param name="s" select="nazov"/><xsl:with-param name="under" select="'yes'"/></xsl:call-template>
    </xsl:variable>
    <xsl:variable name="name">
      <xsl:call-template name="js"><xsl:with-param name="s" select="nazov"/></xsl:call-template>
    </xsl:variable>
    <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <title><xsl:value-of select="nazov"/></title>
        <link rel="stylesheet" type="text/css" href="../../css/style.css"/>
        <script type="text/javascript" src="../../js/script.js"></script>
      </head>
      <body onload="Android.setTitle('{$title}'); Android.setGpx('{$xml}');">
        <h1><span class="num"><xsl:value-of select="cislo"/></span><xsl:value-of select="nazov"/></h1>
        <div class="tags"><xsl:value-of select="tagy"/></div>
        <div class="stats"><xsl:value-of select="dlzka"/> · ↑ <xsl:value-of select="stupanie"/> · <xsl:value-of select="cas"/> h</div>
        <xsl:if test="normalize-space(foto) != ''">
          <img class="photo" src="../imgs/{normalize-space(foto)}" alt=""/>
        </xsl:if>
        <p><xsl:value-of select="popis"/></p>
        <div class="actions">
          <a href="#" onclick="Android.setTitle('{$title}'); Android.setGpx('{$xml}'); Android.openMap(null); return false;"><span data-sk="Mapa">Map</span></a>
          <a href="#" onclick="Android.setTitle('{$title}'); Android.setGpx('{$xml}'); Android.addGpx('pois'); Android.openMap(null); return false;"><span data-sk="Mapa so zaujímavosťami">Map with points of interest</span></a>
          <a href="#" onclick="Android.share('{$name}: {normalize-space(dlzka)}, {normalize-space(stupanie)} – {normalize-space(tagy)}'); return false;"><span data-sk="Zdieľať">Share</span></a>
        </div>
        <xsl:if test="zastavky/zastavka">
          <h2 data-sk="Zastávky">Stops</h2>
          <xsl:for-each select="zastavky/zastavka">
            <div class="item">
              <!-- A POI of the trail GPX is named "<cislo> <name>", so openMap scrolls to it by that prefix -->
              <a href="#" onclick="Android.setTitle('{$title}'); Android.setGpx('{$xml}'); Android.openMap('{@cislo}'); return false;"><span class="num"><xsl:value-of select="@cislo"/></span><xsl:value-of select="@nazov"/></a>
              <div class="tags"><xsl:value-of select="."/></div>
            </div>
          </xsl:for-each>
        </xsl:if>
        <div class="footer"><a href="menu.html" data-sk="Späť na zoznam">Back to the list</a></div>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
