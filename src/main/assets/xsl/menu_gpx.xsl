<?xml version="1.0" encoding="UTF-8"?>
<!-- Menu of the user's own trails: gps/menu.gpx (one wpt per trail, written by MyTrailActivity) to menu.html -->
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
    <xsl:variable name="trails" select="*[local-name()='wpt'][*[local-name()='extensions']/*[local-name()='gpxfile'] != '']"/>
    <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <title><xsl:value-of select="$name"/></title>
        <link rel="stylesheet" type="text/css" href="../../css/style.css"/>
        <script type="text/javascript" src="../../js/script.js"></script>
      </head>
      <body>
        <!-- The map button of the pages screen shows the trail starts and all own trails -->
        <xsl:attribute name="onload">
          <xsl:text>Android.setTitle('</xsl:text><xsl:value-of select="$title"/><xsl:text>'); Android.setGpx('menu');</xsl:text>
          <xsl:for-each select="$trails">
            <xsl:text> Android.addGpx('</xsl:text><xsl:value-of select="normalize-space(*[local-name()='extensions']/*[local-name()='gpxfile'])"/><xsl:text>');</xsl:text>
          </xsl:for-each>
        </xsl:attribute>
        <h1><xsl:value-of select="$name"/></h1>
        <p><xsl:value-of select="*[local-name()='metadata']/*[local-name()='desc']"/></p>
        <div class="actions">
          <a href="#" onclick="Android.editTrail(null, 'menu.gpx'); return false;"><span data-sk="Nová trasa">New trail</span></a>
          <!-- Shown by script.js when Android.isExport() -->
          <a href="#" id="export" class="hidden" onclick="Android.export(); return false;"><span data-sk="Exportovať">Export</span></a>
        </div>
        <xsl:if test="not($trails)">
          <p class="tags" data-sk="Zatiaľ žiadne vlastné trasy. Vytvorte trasu z nahratého GPX súboru.">No own trails yet. Create one from a recorded GPX file.</p>
        </xsl:if>
        <xsl:for-each select="$trails">
          <xsl:variable name="ext" select="*[local-name()='extensions']"/>
          <xsl:variable name="gpx" select="normalize-space($ext/*[local-name()='gpxfile'])"/>
          <xsl:variable name="g">
            <xsl:call-template name="js"><xsl:with-param name="s" select="$gpx"/></xsl:call-template>
          </xsl:variable>
          <xsl:variable name="label">
            <xsl:choose>
              <xsl:when test="normalize-space($ext/*[local-name()='title']) != ''"><xsl:value-of select="$ext/*[local-name()='title']"/></xsl:when>
              <xsl:otherwise><xsl:value-of select="*[local-name()='link']/*[local-name()='text']"/></xsl:otherwise>
            </xsl:choose>
          </xsl:variable>
          <xsl:variable name="t">
            <xsl:call-template name="js"><xsl:with-param name="s" select="$label"/><xsl:with-param name="under" select="'yes'"/></xsl:call-template>
          </xsl:variable>
          <div class="item">
            <a href="{$gpx}.html">
              <xsl:if test="normalize-space($ext/*[local-name()='num']) != ''"><span class="num"><xsl:value-of select="$ext/*[local-name()='num']"/></span></xsl:if>
              <xsl:value-of select="$label"/>
            </a>
            <div class="stats"><xsl:value-of select="$ext/*[local-name()='dist']"/></div>
            <xsl:if test="normalize-space($ext/*[local-name()='photo']) != ''">
              <img class="photo" src="../imgs/{normalize-space($ext/*[local-name()='photo'])}" alt=""/>
            </xsl:if>
            <div class="tags"><xsl:value-of select="$ext/*[local-name()='text']"/></div>
            <div class="actions">
              <a href="{$gpx}.html"><span data-sk="Popis">Details</span></a>
              <a href="#" onclick="Android.setTitle('{$t}'); Android.setGpx('{$g}'); Android.openMap(null); return false;"><span data-sk="Mapa">Map</span></a>
              <a href="#" onclick="Android.editTrail('{$g}.gpx', 'menu.gpx'); return false;"><span data-sk="Upraviť">Edit</span></a>
              <a href="#" class="delete" onclick="Android.deleteTrail('{$g}.gpx', 'menu.gpx'); return false;"><span data-sk="Vymazať">Delete</span></a>
            </div>
          </div>
        </xsl:for-each>
        <div class="footer"><span data-sk="Verzia">Version</span><xsl:text> </xsl:text><span id="version"></span></div>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
