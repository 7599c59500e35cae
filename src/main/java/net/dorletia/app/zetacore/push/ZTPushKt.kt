package net.dorletia.app.zetacore.push
