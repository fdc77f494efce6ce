// Stand-in for field3d's note server: a CouchDB-style server on 127.0.0.1, built on
// express-pouchdb with an in-memory PouchDB. It holds one database, one user for Basic auth and
// the _design/filter document whose userfilterNoDelete filter the app's pull replication names.
//
//   node server.js <port> <database> <user> <password>
'use strict';

const express = require('express');
const expressPouchDB = require('express-pouchdb');
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-adapter-http'))
  .plugin(require('pouchdb-mapreduce'))
  .plugin(require('pouchdb-replication'))
  .defaults({ adapter: 'memory' });

const [port, dbName, user, password] = process.argv.slice(2);
if (!port || !dbName || !user || !password) {
  console.error('usage: node server.js <port> <database> <user> <password>');
  process.exit(2);
}

// A note passes when it is of the project, and its author (else its email) is the user or it is
// shared, and it is not deleted.
const filterDesign = {
  _id: '_design/filter',
  filters: {
    userfilterNoDelete: function (doc, req) {
      var author = doc.author || doc.email;
      return doc.project === req.query.project
        && (author === req.query.email || doc.shared === true)
        && !doc._deleted;
    }.toString()
  }
};

const app = express();

app.use(function (req, res, next) {
  const header = req.headers.authorization || '';
  const expected = 'Basic ' + Buffer.from(user + ':' + password).toString('base64');
  if (header === expected)
    return next();
  res.set('WWW-Authenticate', 'Basic realm="notes"');
  res.status(401).json({ error: 'unauthorized', reason: 'Name or password is incorrect.' });
});

// Couchbase Lite sends the filter parameters of POST _changes in the JSON body, while
// express-pouchdb hands filters only the URL query: copy them over.
app.post('/:db/_changes', express.json({ limit: '50mb' }), function (req, res, next) {
  for (const [key, value] of Object.entries(req.body || {}))
    if (key !== 'doc_ids' && !(key in req.query))
      req.query[key] = typeof value === 'string' ? value : JSON.stringify(value);
  next();
});

app.use(expressPouchDB(PouchDB, { mode: 'minimumForPouchDB', inMemoryConfig: true }));

const db = new PouchDB(dbName);
db.put(filterDesign).then(function () {
  app.listen(Number(port), '127.0.0.1', function () {
    console.log('note server listening on http://127.0.0.1:' + port + '/' + dbName);
  });
});
