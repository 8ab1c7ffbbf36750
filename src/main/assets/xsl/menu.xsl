<?xml version="1.0" encoding="UTF-8"?>
<!-- Region menu: menu.xml (menu0.xml with each trail XML's fields merged into its polozka) to menu.html -->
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

  <xsl:template match="/menu">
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
      <!-- The map button of the pages screen opens what the page set last -->
      <body onload="Android.setTitle('{$title}'); Android.setGpx('menu'); Android.addGpx('pois');">
        <h1><xsl:value-of select="nazov"/></h1>
        <p><xsl:value-of select="popis"/></p>
        <div class="actions">
          <a href="#">
            <xsl:attribute name="onclick">
              <xsl:text>Android.setTitle('</xsl:text><xsl:value-of select="$title"/><xsl:text>'); Android.setGpx('menu');</xsl:text>
              <xsl:for-each select="polozka">
                <xsl:text> Android.addGpx('</xsl:text><xsl:value-of select="normalize-space(xml[1])"/><xsl:text>');</xsl:text>
              </xsl:for-each>
              <xsl:text> Android.openMap(null); return false;</xsl:text>
            </xsl:attribute>
            <span data-sk="Všetky trasy na mape">All trails on the map</span>
          </a>
          <a href="pois.html"><span data-sk="Zaujímavé miesta">Points of interest</span></a>
        </div>
        <xsl:apply-templates select="polozka">
          <xsl:sort select="cislo" data-type="number"/>
        </xsl:apply-templates>
        <div class="footer">
          <a href="#" onclick="Android.webViewActivity('{$name}', 'file:///android_asset/html_app/news_0.html'); return false;"><span data-sk="O aplikácii">About</span></a>
          <xsl:text> | </xsl:text>
          <a href="#" onclick="Android.share('{$name} – https://play.google.com/store/apps/details?id=com.lorlenor.terchovacyklo'); return false;"><span data-sk="Zdieľať aplikáciu">Share the app</span></a>
          <xsl:text> | </xsl:text>
          <a href="#" onclick="Android.googlePlay('com.lorlenor.terchovacyklo'); return false;"><span data-sk="Ohodnotiť">Rate</span></a>
          <xsl:text> | </xsl:text>
          <a href="#" onclick="Android.finish(); return false;"><span data-sk="Koniec">Exit</span></a>
          <p><span data-sk="Verzia">Version</span><xsl:text> </xsl:text><span id="version"></span></p>
        </div>
      </body>
    </html>
  </xsl:template>

  <!-- One trail: number, name, tags, statistics, its page and its map -->
  <xsl:template match="polozka">
    <xsl:variable name="xml" select="normalize-space(xml[1])"/>
    <xsl:variable name="title">
      <xsl:call-template name="js"><xsl:with-param name="s" select="nazov"/><xsl:with-param name="under" select="'yes'"/></xsl:call-template>
    </xsl:variable>
    <div class="item">
      <a href="{$xml}.html"><span class="num"><xsl:value-of select="cislo"/></span><xsl:value-of select="nazov"/></a>
      <div class="tags"><xsl:value-of select="tagy"/></div>
      <div class="stats"><xsl:value-of select="dlzka"/> · ↑ <xsl:value-of select="stupanie"/> · <xsl:value-of select="cas"/> h</div>
      <xsl:if test="normalize-space(foto) != ''">
        <img class="photo" src="../imgs/{normalize-space(foto)}" alt=""/>
      </xsl:if>
      <div class="actions">
        <a href="{$xml}.html"><span data-sk="Popis">Details</span></a>
        <a href="#" onclick="Android.setTitle('{$title}'); Android.setGpx('{$xml}'); Android.openMap(null); return false;"><span data-sk="Mapa">Map</span></a>
      </div>
    </div>
  </xsl:template>
</xsl:stylesheet>
