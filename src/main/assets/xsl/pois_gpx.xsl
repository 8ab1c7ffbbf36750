<?xml version="1.0" encoding="UTF-8"?>
<!-- Points of interest of a region: gps/pois.gpx to pois.html (GPX with or without its namespace) -->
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
    <xsl:variable name="name" select="*[local-name()='metadata']/*[local-name()='name']"/>
    <xsl:variable name="title">
      <xsl:call-template name="js"><xsl:with-param name="s" select="$name"/><xsl:with-param name="under" select="'yes'"/></xsl:call-template>
    </xsl:variable>
    <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <title><xsl:value-of select="$name"/></title>
        <link rel="stylesheet" type="text/css" href="../../css/style.css"/>
        <script type="text/javascript" src="../../js/script.js"></script>
      </head>
      <body onload="Android.setTitle('{$title}'); Android.setGpx('pois');">
        <h1><xsl:value-of select="$name"/></h1>
        <p><xsl:value-of select="*[local-name()='metadata']/*[local-name()='desc']"/></p>
        <div class="actions">
          <a href="#" onclick="Android.setTitle('{$title}'); Android.setGpx('pois'); Android.openMap(null); return false;"><span data-sk="Všetky na mape">All on the map</span></a>
        </div>
        <xsl:for-each select="*[local-name()='wpt']">
          <xsl:variable name="poi">
            <xsl:call-template name="js"><xsl:with-param name="s" select="*[local-name()='name']"/></xsl:call-template>
          </xsl:variable>
          <div class="item">
            <!-- openMap scrolls to the POI whose name starts with the argument -->
            <a href="#" onclick="Android.setTitle('{$title}'); Android.setGpx('pois'); Android.openMap('{$poi}'); return false;"><xsl:value-of select="*[local-name()='name']"/></a>
            <div class="tags"><xsl:value-of select="*[local-name()='desc']"/></div>
          </div>
        </xsl:for-each>
        <div class="footer"><a href="menu.html" data-sk="Späť na zoznam">Back to the list</a></div>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
